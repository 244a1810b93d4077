package bravira.myapplication.adapter;

/**
 * Adapter of the navigation drawer list. NavigationDrawerActivity only declares a field of this
 * type; the drawer has no list.
 */
public class NavDrawerListAdapter {
}
