/*
 * Renders one post (a ParseObject) in the home list and handles taps on it. bind() fills the views
 * and recomputes the like and hate flags from the current user's lists. The like and hate taps
 * change the local count and report the new state to LikeHateListener. Voice playback goes through
 * PlayerHelper's single ExoPlayer. A card counts as owner when the player's current item URI
 * equals its audio URL. Every card listens to that player and redraws its play icon on each state
 * change, so only the owning card shows pause.
 */
package bravira.myapplication.home;

import android.graphics.Color;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.List;

import bravira.myapplication.R;
import bravira.myapplication.home.listener.LikeHateListener;
import bravira.myapplication.home.listener.OnItemClickedListener;

/**
 * One post card of the home list: background image, text, a play button for the voice clip, like
 * and hate buttons with their counts, the comment count and the age of the post. Tapping the card
 * opens the post through the item listener. The voice clip plays on the PlayerHelper's shared
 * player, which this card owns from its prepare() until another card prepares or it is released.
 */
public class HolderHomeCard extends RecyclerView.ViewHolder {

    /**
     * The card is inflated with parent only for its layout parameters and is not attached, as
     * RecyclerView requires.
     */
    public static HolderHomeCard build(ViewGroup parent, OnItemClickedListener listener,
                                       LikeHateListener likeHateListener, PlayerHelper playerHelper) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_home_card, parent, false);
        return new HolderHomeCard(view, listener, likeHateListener, playerHelper);
    }

    private final OnItemClickedListener _listener;
    private final LikeHateListener _likeHateListener;
    private final PlayerHelper _playerHelper;

    private final ImageView _image;
    private final TextView _text;
    private final ImageView _play;
    private final ImageView _like;
    private final TextView _likeCount;
    private final ImageView _hate;
    private final TextView _hateCount;
    private final TextView _commentCount;
    private final TextView _time;

    /**
     * Holds the post last passed to bind(). It stays null until the first bind, and the like and
     * hate taps ignore clicks while it is null.
     */
    private ParseObject _secret = null;
    /**
     * A null audio URL means the post has no clip: the play button is hidden and togglePlay does
     * nothing.
     */
    private String _audioUrl = null;
    private boolean _liked = false;
    private boolean _hated = false;

    private HolderHomeCard(View itemView, OnItemClickedListener listener,
                           LikeHateListener likeHateListener, PlayerHelper playerHelper) {
        super(itemView);
        _listener = listener;
        _likeHateListener = likeHateListener;
        _playerHelper = playerHelper;

        _image = (ImageView) itemView.findViewById(R.id.feeds_card_image);
        _text = (TextView) itemView.findViewById(R.id.feeds_card_text);
        _play = (ImageView) itemView.findViewById(R.id.feeds_card_play);
        _like = (ImageView) itemView.findViewById(R.id.feeds_card_like);
        _likeCount = (TextView) itemView.findViewById(R.id.feeds_card_like_count);
        _hate = (ImageView) itemView.findViewById(R.id.feeds_card_hate);
        _hateCount = (TextView) itemView.findViewById(R.id.feeds_card_hate_count);
        _commentCount = (TextView) itemView.findViewById(R.id.feeds_card_comment_count);
        _time = (TextView) itemView.findViewById(R.id.feeds_card_time);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = getAdapterPosition();
                // NO_POSITION is returned while the card is being removed or is not yet laid out,
                // so taps in that moment are dropped.
                if (_listener != null && position != RecyclerView.NO_POSITION) {
                    _listener.onClickView(position);
                }
            }
        });

        _play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlay();
            }
        });

        _like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps count only after a bind and with a logged-in user.
                if (_secret == null || ParseUser.getCurrentUser() == null) return;
                // The flag flips, then the count moves the same way. For example, likes 4 and not
                // liked becomes liked with 5 on the first tap, then 4 again on the second.
                _liked = !_liked;
                // The count on the loaded post follows the tap; the server count is changed by
                // the listener's cloud call.
                _secret.increment("likes", _liked ? 1 : -1);
                if (_likeHateListener != null) {
                    _likeHateListener.onLike(_liked, _secret.getObjectId());
                }
                showLikeHate();
            }
        });

        _hate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_secret == null || ParseUser.getCurrentUser() == null) return;
                _hated = !_hated;
                _secret.increment("hates", _hated ? 1 : -1);
                if (_likeHateListener != null) {
                    _likeHateListener.onHate(_hated, _secret.getObjectId());
                }
                showLikeHate();
            }
        });

        // Keeps the play button in step with the shared player, also when another card takes it.
        _playerHelper.getPlayer().addListener(new Player.Listener() {
            // These callbacks reach every card on the shared player, not only the one that owns
            // it.
            @Override
            public void onPlaybackStateChanged(int state) {
                showPlayState();
            }

            @Override
            public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                showPlayState();
            }

            @Override
            public void onMediaItemTransition(MediaItem mediaItem, int reason) {
                showPlayState();
            }
        });
    }

    /**
     * Rebinding the same URL keeps the player, so a clip keeps playing while its card is
     * refreshed.
     */
    public void bind(ParseObject secret) {
        String audioUrl = secret.getString("audio");
        // A card reused for another clip gives up the player.
        if (_audioUrl != null && !_audioUrl.equals(audioUrl)) {
            _playerHelper.release(this);
        }
        _secret = secret;
        _audioUrl = audioUrl;

        _text.setText(secret.getString("secret"));
        // Colour index 0 means white text with a black shadow, any other value black text with a
        // white shadow.
        if (secret.getInt("colorIndex") == 0) {
            _text.setTextColor(Color.WHITE);
            _text.setShadowLayer(1.6f, 1.5f, 1.3f, Color.BLACK);
        } else {
            _text.setTextColor(Color.BLACK);
            _text.setShadowLayer(1.6f, 1.5f, 1.3f, Color.WHITE);
        }

        String image = secret.getString("image");
        if (image != null) {
            Glide.with(itemView.getContext()).load(image).into(_image);
        } else {
            Glide.with(itemView.getContext()).clear(_image);
            _image.setImageDrawable(null);
        }

        // A ParseObject that has not been saved has no createdAt, so the time is left blank.
        if (secret.getCreatedAt() != null) {
            // The age is rounded to whole minutes, giving text such as "5 minutes ago".
            _time.setText(DateUtils.getRelativeTimeSpanString(secret.getCreatedAt().getTime(),
                    System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS));
        } else {
            _time.setText("");
        }
        _commentCount.setText(String.valueOf(secret.getInt("comments")));

        ParseUser me = ParseUser.getCurrentUser();
        // The flags are rebuilt on every bind from the user's "likes" and "hates" lists, which
        // this card never changes.
        _liked = me != null && contains(me.getList("likes"), secret.getObjectId());
        _hated = me != null && contains(me.getList("hates"), secret.getObjectId());
        showLikeHate();

        // Any new bind redraws the icon, because a recycled card may have shown pause for its
        // previous clip.
        _play.setVisibility(_audioUrl != null ? View.VISIBLE : View.GONE);
        showPlayState();
    }

    /**
     * Called when the card leaves the screen: it stops its clip if it owns the player.
     */
    public void onViewDetached() {
        _playerHelper.release(this);
        showPlayState();
    }

    private static boolean contains(List<Object> list, String id) {
        // List.contains uses equals, so only String entries equal to the post's id match.
        return list != null && id != null && list.contains(id);
    }

    private void showLikeHate() {
        _like.setImageResource(_liked ? R.drawable.btn_like_selected : R.drawable.btn_like_unselected);
        _hate.setImageResource(_hated ? R.drawable.btn_dislike_selected : R.drawable.btn_dislike_unselected);
        _likeCount.setText(String.valueOf(_secret.getInt("likes")));
        _hateCount.setText(String.valueOf(_secret.getInt("hates")));
    }

    /**
     * This card's clip is the player's current one (the player drops it when released).
     */
    private boolean ownsPlayer() {
        if (_audioUrl == null) return false;
        MediaItem item = _playerHelper.getPlayer().getCurrentMediaItem();
        // The player's item counts as this card's only when its URI string is exactly this card's
        // audio URL string.
        return item != null && item.playbackProperties != null
                && _audioUrl.equals(item.playbackProperties.uri.toString());
    }

    private boolean isPlaying() {
        ExoPlayer player = _playerHelper.getPlayer();
        int state = player.getPlaybackState();
        // Buffering counts as playing, so the pause icon shows while the clip loads. STATE_IDLE
        // and STATE_ENDED count as stopped even when playWhenReady is still true.
        return ownsPlayer() && player.getPlayWhenReady()
                && state != Player.STATE_IDLE && state != Player.STATE_ENDED;
    }

    private void togglePlay() {
        if (_audioUrl == null) return;
        ExoPlayer player = _playerHelper.getPlayer();
        if (isPlaying()) {
            player.setPlayWhenReady(false);
        } else {
            // If another card owns the player, or the player is idle, this clip is prepared again.
            // If this card owns it and the clip has ended, it restarts from 0. If it is only
            // paused, it simply resumes.
            if (!ownsPlayer() || player.getPlaybackState() == Player.STATE_IDLE) {
                _playerHelper.prepare(this, _audioUrl);
            } else if (player.getPlaybackState() == Player.STATE_ENDED) {
                player.seekTo(0);
            }
            player.setPlayWhenReady(true);
        }
        showPlayState();
    }

    private void showPlayState() {
        _play.setImageResource(isPlaying() ? R.drawable.pause : R.drawable.play);
    }

}
