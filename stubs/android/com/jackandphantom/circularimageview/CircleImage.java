// Stand-in for the CircularImageView library (com.jackandphantom.circularimageview), which no registry here serves.
package com.jackandphantom.circularimageview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView drawn round: its content (and background) is clipped to the largest circle that
 * fits the view.
 */
public class CircleImage extends ImageView {

    private final Path clip = new Path();

    public CircleImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void draw(Canvas canvas) {
        clip.reset();
        clip.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        int saved = canvas.save();
        canvas.clipPath(clip);
        super.draw(canvas);
        canvas.restoreToCount(saved);
    }
}
