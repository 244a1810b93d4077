// Stand-in for the MaterialDesign library (com.github.navasmdc:MaterialDesign), which no registry here serves.
package com.gc.materialdesign.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * A clickable button view. Its label is the layout's android:text, shown centred; the concrete
 * buttons give it their look.
 */
public abstract class Button extends RelativeLayout {

    protected TextView textButton;

    public Button(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setFocusable(true);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        CharSequence text = a.getText(0);
        a.recycle();
        if (text != null) {
            textButton = new TextView(context);
            textButton.setText(text);
            textButton.setGravity(Gravity.CENTER);
            textButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.addRule(CENTER_IN_PARENT);
            addView(textButton, params);
        }
    }
}
