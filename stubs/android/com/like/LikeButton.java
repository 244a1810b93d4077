// Stand-in for the LikeButton library (com.github.jd-alexander:LikeButton), which no registry here serves.
package com.like;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An on/off button. A tap toggles it and tells the {@link OnLikeListener}. Liked shows the
 * app:like_drawable, unliked the app:unlike_drawable.
 */
public class LikeButton extends ImageView {

    private boolean liked = false;
    private OnLikeListener onLikeListener;
    private int likeDrawable;
    private int unlikeDrawable;

    public LikeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if ("like_drawable".equals(attrs.getAttributeName(i))) {
                likeDrawable = attrs.getAttributeResourceValue(i, 0);
            } else if ("unlike_drawable".equals(attrs.getAttributeName(i))) {
                unlikeDrawable = attrs.getAttributeResourceValue(i, 0);
            }
        }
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
        setImageResource(liked ? likeDrawable : unlikeDrawable);
        setActivated(liked);
    }
}
