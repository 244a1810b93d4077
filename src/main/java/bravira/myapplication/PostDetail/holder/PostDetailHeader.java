/*
 * Header for a post's detail screen, showing the author's icon, name, gender and age, the post
 * text, an optional audio player, like and dislike buttons with counts, and a button to message
 * the author. init inflates the layout, builds one ExoPlayer and wires the buttons. bind then
 * fills everything from a post ParseObject, fetching the author and the viewer's like and hate
 * state in the background. The button listeners read _data and _likeHateListener, so bind and
 * set_likeHateListener must come first. releasePlayer and pausePlayer let the host control
 * playback.
 */
package bravira.myapplication.PostDetail.holder;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.like.LikeButton;
import com.like.OnLikeListener;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;

import java.util.List;

import bravira.myapplication.R;
import bravira.myapplication.home.listener.LikeHateListener;
import bravira.myapplication.messenger.chat.ChatHelper;
import bravira.myapplication.util.FullScreenProgressDialog;

public class PostDetailHeader extends RelativeLayout {

    private View _rootView;
    private Context _context;

    private ImageView ivIcon;
    private TextView tvUsername;
    private TextView tvAge;
    private ImageView ivGender;
    private TextView tvContent;

    private PlayerView playerView;
    private SimpleExoPlayer player;
    private DefaultDataSourceFactory dataSourceFactory;
    private ExtractorsFactory extractorsFactory;

    private LikeButton btnLike;
    private TextView tvLike;

    private LikeButton btnDislike;
    private TextView tvDislike;

    private ImageView btnMessage;


    private MediaPlayer _player = null;

    /**
     * The post from the last bind. The like, dislike and message listeners all read it.
     */
    private ParseObject _data = null;

    /**
     * While null, taps still toggle the like and dislike buttons but neither report the change nor
     * update the counts.
     */
    private LikeHateListener _likeHateListener = null;

    /**
     * Shown while the chat screen opens and dismissed by the ChatHelper completion callback.
     */
    private FullScreenProgressDialog dialog = FullScreenProgressDialog.newInstance();

    public PostDetailHeader(Context context) {
        this(context, null);
    }

    public PostDetailHeader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PostDetailHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        _context = context;
        init();
    }

    private void init() {
        _rootView = inflate(_context, R.layout.post_detail_header, this);

        ivIcon = (ImageView) _rootView.findViewById(R.id.iv_icon);
        tvUsername = (TextView) _rootView.findViewById(R.id.tv_username);
        tvAge = (TextView) _rootView.findViewById(R.id.tv_age);
        ivGender = (ImageView) _rootView.findViewById(R.id.iv_gender);
        tvContent = (TextView) _rootView.findViewById(R.id.tv_content);

        //ExoPlayer 셋업 작업
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
                new AdaptiveTrackSelection.Factory();
        DefaultTrackSelector trackSelector =
                new DefaultTrackSelector(videoTrackSelectionFactory);

        DefaultLoadControl loadControl = new DefaultLoadControl();

        // One player instance, with adaptive track selection and the default load control, is
        // built here and reused by every bind of this header.
        player = new SimpleExoPlayer.Builder(getContext()).setTrackSelector(trackSelector).setLoadControl(loadControl).build();
        playerView = (PlayerView) _rootView.findViewById(R.id.player);
        playerView.setPlayer(player);
        DefaultBandwidthMeter bandwidthMeter1 = new DefaultBandwidthMeter();
        // Network source factory for the audio URL. Util.getUserAgent builds the user agent from
        // the given app name plus device and library details.
        dataSourceFactory = new DefaultDataSourceFactory(getContext(), Util.getUserAgent(getContext(), "SingleHeart"), bandwidthMeter1);
        extractorsFactory = new DefaultExtractorsFactory();

        btnLike = (LikeButton)_rootView.findViewById(R.id.btn_like);
        tvLike = (TextView)_rootView.findViewById(R.id.tv_like_amount);
        btnDislike = (LikeButton) _rootView.findViewById(R.id.btn_dislike);
        tvDislike = (TextView)_rootView.findViewById(R.id.tv_dislike_amount);
        btnMessage = (ImageView) _rootView.findViewById(R.id.btn_message);


        btnLike.setOnLikeListener(new OnLikeListener() {
            @Override
            public void liked(LikeButton likeButton) {
                if(_likeHateListener != null) {
                    _likeHateListener.onLike(true, _data.getObjectId());
                    // Counts are computed from the "likes" value on _data, which these handlers
                    // never change, so with 10 stored a like shows 11.
                    tvLike.setText((_data.getInt("likes") + 1) + "");
                }
            }

            @Override
            public void unLiked(LikeButton likeButton) {
                if(_likeHateListener != null) {
                    _likeHateListener.onLike(false, _data.getObjectId());
                    tvLike.setText((_data.getInt("likes") - 1) + "");
                }
            }
        });
        btnDislike.setOnLikeListener(new OnLikeListener() {
            @Override
            public void liked(LikeButton likeButton) {
                if(_likeHateListener != null) {
                    _likeHateListener.onHate(true, _data.getObjectId());
                    // Same scheme for dislikes, based on the stored "hates" value.
                    tvDislike.setText((_data.getInt("hates") + 1) + "");
                }
            }

            @Override
            public void unLiked(LikeButton likeButton) {
                if(_likeHateListener != null) {
                    _likeHateListener.onHate(false, _data.getObjectId());
                    tvDislike.setText((_data.getInt("hates") - 1) + "");
                }
            }
        });

        btnMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A signed-out viewer gets no chat, so the tap does nothing.
                if(ParseUser.getCurrentUser() == null) {
                    return;
                }

                //글을 작성한 유저의 정보 조회
                try {
                    // If fetching the author throws a ParseException, the error is only printed,
                    // and no dialog or chat opens.
                    final ParseUser user = _data.getParseUser("user").fetch();
                    if(user != null) {
                        //채팅 화면 오픈 시도

                        dialog.show(((FragmentActivity)PostDetailHeader.this._context).getSupportFragmentManager(), "!!!");

                        ChatHelper.openChatScreen(_context, user, new ChatHelper.ChatHelperCallback() {
                            @Override
                            public void completion() {
                                dialog.dismiss();
                            }
                        });

                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });

    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if(_player != null && _player.isPlaying()) {
            _player.stop();
            _player.release();
        }

    }

    public void bind(ParseObject object) {
        _data = object;

        // A post without an "audio" key hides the player. With one, its URL is loaded as a
        // progressive stream but not started.
        if(object.containsKey("audio")) {
            playerView.setVisibility(VISIBLE);
            String url = object.getString("audio");

            MediaSource videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(Uri.parse(url));
            // prepare loads the source into the shared player, replacing whatever an earlier bind
            // loaded.
            player.prepare(videoSource);
            player.addListener(new Player.EventListener() {
                @Override
                public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

                }

                @Override
                public void onLoadingChanged(boolean isLoading) {

                }

                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    switch (playbackState) {
                        case Player.STATE_IDLE:
                            break;
                        case Player.STATE_BUFFERING:
                            break;
                        case Player.STATE_READY:
                            break;
                        // Ending on its own is treated like an error below, leaving the player
                        // paused and ready at the start.
                        case Player.STATE_ENDED:
                            // rewind to the start without playing
                            player.stop();
                            player.prepare(videoSource);
                            player.setPlayWhenReady(false);
                            break;

                    }
                }

                @Override
                public void onRepeatModeChanged(int repeatMode) {

                }

                @Override
                public void onPlayerError(ExoPlaybackException error) {
                    // An error gets the same reset as reaching the end, so pressing play again
                    // retries from the start.
                    player.stop();
                    player.prepare(videoSource);
                    player.setPlayWhenReady(false);
                }

                @Override
                public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

                }
            });
            // Prepared but paused; playback starts only when the user presses play in the player's
            // controls.
            player.setPlayWhenReady(false);
        } else {
            playerView.setVisibility(GONE);
        }

        //user 쿼리
        object.getParseUser("user").fetchInBackground(new GetCallback<ParseUser>() {
            @Override
            public void done(ParseUser user, ParseException e) {
                if (e != null) {
                    e.printStackTrace();
                    return;
                }
                // Same name mapping as the comment rows and the send bar, so each user shows the
                // same icon everywhere on this screen; a hash of -7 gives "user_icon43".
                String path = "user_icon" + (user.getObjectId().hashCode() % 50 + 50) % 50;
                int resId = _context.getResources().getIdentifier(path, "drawable", _context.getPackageName());
                Picasso.with(_context).load(resId).into(ivIcon);

                tvUsername.setText(user.getUsername());

                String gender = (String) user.get("gender");
                // Matching is case-insensitive, so "Male" or "FEMALE" picks an icon. Any other
                // value leaves ivGender as it was.
                if(gender != null && !TextUtils.isEmpty(gender)) {
                    gender = gender.toLowerCase();
                    if(gender.equals("male") || gender.equals("female")) {
                        Picasso.with(_context).load(gender.equals("male") ? R.mipmap.ic_male : R.mipmap.ic_female).into(ivGender);
                    }
                }

                String age_group = (String)user.get("age_group");
                // The message button is hidden on the viewer's own post but still takes up its space.
                // A signed-out viewer has no own post.
                ParseUser viewer = ParseUser.getCurrentUser();
                // INVISIBLE rather than GONE keeps the header layout the same on the viewer's own
                // post.
                btnMessage.setVisibility(viewer != null && user.getObjectId().equals(viewer.getObjectId()) ? View.INVISIBLE : View.VISIBLE);

                // Shows the last two characters, so a value ending in "30" shows "30". Null, "Not to
                // Tell" or a value shorter than two characters shows "--".
                if(age_group != null && age_group.length() >= 2 && !age_group.equals("Not to Tell")) {
                    tvAge.setText(age_group.substring(age_group.length() - 2));
                } else {
                    tvAge.setText("--");
                }
            }
        });

        //data combine
        String secret = object.getString("secret");
        tvContent.setText(secret);

        // Must run after _data is set, because both queries filter on this post's id.
        checkLikedAndDislike();

        // Counts come straight from the post as loaded, while the liked states arrive later from
        // the queries.
        tvLike.setText(object.getInt("likes") + "");
        tvDislike.setText(object.getInt("hates") + "");


    }

    private void checkLikedAndDislike() {
        if(ParseUser.getCurrentUser() != null) {
            // The query matches the viewer's own user row only if its "likes" field holds this
            // post's id. A non-empty result marks the like button as pressed. The second query
            // does the same with "hates" for the dislike button.
            ParseQuery<ParseUser> query = ParseUser.getQuery();
            query.whereEqualTo("objectId", ParseUser.getCurrentUser().getObjectId())
                    .whereEqualTo("likes", _data.getObjectId())
            ;
            query.findInBackground(new FindCallback<ParseUser>() {
                @Override
                public void done(List<ParseUser> objects, ParseException e) {
                    // On a query error the button keeps its current state.
                    if(e == null) {
                        btnLike.setLiked(objects.size() > 0);
                    }
                }
            });

            ParseQuery<ParseUser> query2 = ParseUser.getQuery();
            query2.whereEqualTo("objectId", ParseUser.getCurrentUser().getObjectId())
                    .whereEqualTo("hates", _data.getObjectId())
            ;
            query2.findInBackground(new FindCallback<ParseUser>() {
                @Override
                public void done(List<ParseUser> objects, ParseException e) {
                    if(e == null) {
                        btnDislike.setLiked(objects.size() > 0);
                    }
                }
            });
        }
    }

    /**
     * Every like and dislike tap reports through this listener, and no count changes while none is
     * set.
     */
    public void set_likeHateListener(LikeHateListener _likeHateListener) {
        this._likeHateListener = _likeHateListener;
    }

    /**
     * Sets player to null after releasing it, so a second call does nothing and pausePlayer skips
     * it too.
     */
    public void releasePlayer() {

        if(player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }

    public void pausePlayer() {
        if(player != null) {
            // Clearing playWhenReady pauses without unloading, so the position and the prepared
            // source are kept for resuming.
            player.setPlayWhenReady(false);
            player.getPlaybackState();
        }
    }
}
