// Stand-in for the JPTabBar library (com.jpeng:JPTabBar), which no registry here serves.
package com.jpeng.jptabbar;

/**
 * Told about every tab selection, from a tap or from JPTabBar.setSelectTab.
 */
public interface OnTabSelectListener {

    /**
     * Called after the tab at index has become the selected one.
     */
    void onTabSelect(int index);

    /**
     * Called before a selection; returning true stops it (the bar then keeps its current tab).
     */
    boolean onInterruptSelect(int index);
}
