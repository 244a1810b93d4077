package bravira.myapplication.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowInsets;

/**
 * A spacer as tall as the status bar when the screen is drawn behind it, and 0 px tall otherwise.
 */
public class StatusBarView extends View {

    private int statusBarHeight = 0;

    public StatusBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        int top = insets.getSystemWindowInsetTop();
        if (top != statusBarHeight) {
            statusBarHeight = top;
            requestLayout();
        }
        return insets;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), statusBarHeight);
    }
}
