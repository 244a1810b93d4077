// Stand-in for the MaterialDesign library (com.github.navasmdc:MaterialDesign), which no registry here serves.
package com.gc.materialdesign.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

/**
 * A round floating action button: a coloured circle until setBackgroundResource gives another
 * background.
 */
public class ButtonFloat extends Button {

    public ButtonFloat(Context context, AttributeSet attrs) {
        super(context, attrs);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(Color.parseColor("#1E88E5"));
        setBackground(circle);
    }
}
