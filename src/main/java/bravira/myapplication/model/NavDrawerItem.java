package bravira.myapplication.model;

/**
 * Entry of the navigation drawer list. NavigationDrawerActivity only keeps an empty list of these.
 */
public class NavDrawerItem {
}
