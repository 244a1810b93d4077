// Stand-in for the MaterialDesign library (com.github.navasmdc:MaterialDesign), which no registry here serves.
package com.gc.materialdesign.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

/**
 * A flat text button: no fill of its own (only the layout's background, if any), blue label.
 */
public class ButtonFlat extends Button {

    public ButtonFlat(Context context, AttributeSet attrs) {
        super(context, attrs);
        textButton.setTextColor(Color.parseColor("#1E88E5"));
        int pad = Math.round(8 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
    }
}
