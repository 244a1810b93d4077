// Stand-in for the MaterialTabs library (it.neokree:MaterialTabs), which no registry here serves.
package it.neokree.materialtabs;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The row that holds the tabs. The app only keeps a field of this type, so it is a plain
 * horizontal row.
 */
public class MaterialTabHost extends LinearLayout {

    public MaterialTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }
}
