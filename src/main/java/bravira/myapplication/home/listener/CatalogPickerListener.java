package bravira.myapplication.home.listener;

import bravira.myapplication.home.model.HomeTopics;

/**
 * Told the topic chosen in the home topic picker.
 */
public interface CatalogPickerListener {
    void onCatalogSelected(HomeTopics topic);
}
