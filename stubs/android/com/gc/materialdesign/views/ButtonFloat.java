// Stand-in for the MaterialDesign library (com.github.navasmdc:MaterialDesign), which no registry here serves.
package com.gc.materialdesign.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A round floating action button. It shows the layout's android:src icon in its centre on a
 * coloured circle, unless the layout (or setBackgroundResource) gives a background.
 */
public class ButtonFloat extends Button {

    public ButtonFloat(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getBackground() == null) {
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(Color.parseColor("#1E88E5"));
            setBackground(circle);
        }
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.src});
        Drawable icon = a.getDrawable(0);
        a.recycle();
        if (icon != null) {
            ImageView iconView = new ImageView(context);
            iconView.setImageDrawable(icon);
            iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.addRule(CENTER_IN_PARENT);
            addView(iconView, params);
        }
    }
}
