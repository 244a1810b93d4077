package bravira.myapplication.home.listener;

/**
 * Told when the user likes/unlikes or hates/unhates a post; the flag is the new state.
 */
public interface LikeHateListener {
    void onLike(boolean isLiked, String objectId);

    void onHate(boolean isHated, String objectId);
}
