/*
 * Sizes an ImageView from its drawable's aspect ratio. When the parent offers only a width (height
 * size 0), onMeasure scales the height to match, and the reverse when only a height is given. A
 * missing drawable measures as 0×0, and any exception during the calculation falls back to
 * ImageView's own measuring.
 */
package bravira.myapplication.custom;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class ScaleImageView extends ImageView{
    public ScaleImageView(Context context) {
        super(context);
    }

    public ScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScaleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the sizes of the two specs choose the branch; the measure-spec modes are never
        // read.
        try{
            Drawable drawable = getDrawable();

            if (drawable == null) {
                setMeasuredDimension(0, 0);
            } else {
                // For example, width 300 with height 0 and a 200×100 drawable gives 100 * 300 /
                // 200 = 150; multiplying before dividing keeps the integer result from truncating
                // early.
                int width = View.MeasureSpec.getSize(widthMeasureSpec);
                //get the width of an imageview
                int height = View.MeasureSpec.getSize(heightMeasureSpec);
                //get the height of an imageview
                if (height == 0 && width == 0){
                    setMeasuredDimension(width, height);
                }
                else if (height == 0) {
                    // derive the height from the drawable's aspect ratio
                    setMeasuredDimension(width, drawable.getIntrinsicHeight() * width
                            / drawable.getIntrinsicWidth());
                } else if (width == 0) {
                    // derive the width from the drawable's aspect ratio
                    setMeasuredDimension(
                            drawable.getIntrinsicWidth() * height
                                    / drawable.getIntrinsicHeight(), height);
                }
                else {

                    setMeasuredDimension(width, height);
                }
            }
        }
        catch (Exception e){
            // An intrinsic width or height of 0 makes the integer division throw
            // ArithmeticException, which ends up here.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }


    }
}
