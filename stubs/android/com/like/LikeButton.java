// Stand-in for the LikeButton library (com.github.jd-alexander:LikeButton), which no registry here serves.
package com.like;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An on/off button. A tap toggles it and tells the {@link OnLikeListener}. Liked shows a red dot,
 * unliked a grey one.
 */
public class LikeButton extends ImageView {

    private static final int LIKED_COLOR = Color.parseColor("#E53935");
    private static final int UNLIKED_COLOR = Color.parseColor("#9E9E9E");

    private boolean liked = false;
    private OnLikeListener onLikeListener;

    public LikeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(Color.WHITE);
        int size = Math.round(24 * getResources().getDisplayMetrics().density);
        dot.setSize(size, size);
        setImageDrawable(dot);
        showState();
    }

    public void setOnLikeListener(OnLikeListener onLikeListener) {
        this.onLikeListener = onLikeListener;
    }

    /**
     * Sets the state without telling the listener.
     */
    public void setLiked(boolean liked) {
        this.liked = liked;
        showState();
    }

    @Override
    public boolean performClick() {
        liked = !liked;
        showState();
        if (onLikeListener != null) {
            if (liked) {
                onLikeListener.liked(this);
            } else {
                onLikeListener.unLiked(this);
            }
        }
        return super.performClick();
    }

    private void showState() {
        setColorFilter(liked ? LIKED_COLOR : UNLIKED_COLOR);
        setActivated(liked);
    }
}
