// Stand-in for the LikeButton library (com.github.jd-alexander:LikeButton), which no registry here serves.
package com.like;

/**
 * Told when a tap turns a {@link LikeButton} on (liked) or off (unLiked). setLiked does not
 * call it.
 */
public interface OnLikeListener {

    void liked(LikeButton likeButton);

    void unLiked(LikeButton likeButton);
}
