// Stand-in for the MaterialTabs library (it.neokree:MaterialTabs), which no registry here serves.
package it.neokree.materialtabs;

/**
 * Told when a tab becomes selected, is tapped again while selected, or stops being selected.
 */
public interface MaterialTabListener {

    void onTabSelected(MaterialTab tab);

    void onTabReselected(MaterialTab tab);

    void onTabUnselected(MaterialTab tab);
}
