// Stand-in for the MaterialTabs library (it.neokree:MaterialTabs), which no registry here serves.
package it.neokree.materialtabs;

/**
 * One tab of a {@link MaterialTabHost}, known by its position in the host (0 is the first).
 */
public class MaterialTab {

    private final int position;

    public MaterialTab(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }
}
