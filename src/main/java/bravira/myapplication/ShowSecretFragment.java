/*
 * Shows one Secret record from Parse, picked by the "ObjectID" argument, as a parallax list: a
 * header with the image, text, optional audio, like and hate counts and action icons, followed by
 * that secret's comments. onCreateView wires the header and starts three background queries: two
 * check whether the current user's "likes" and "hates" arrays hold this id, and one fetches the
 * Secret itself, whose callback fills the fields and starts the image, audio and comment loading.
 * Like and hate taps call a cloud function first, then rewrite the user's own array, and only
 * after that save succeeds do the flags, counters and icons change. Commenting, flagging and
 * deleting go through MaterialDialogs built in onCreateView. Sharing runs an AsyncTask that draws
 * the text onto a copy of the image, writes it as a PNG and opens a chooser.
 */
package bravira.myapplication;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.nirhart.parallaxscroll.views.ParallaxListView;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import bravira.myapplication.custom.ParseQueryAdapter;
import bravira.myapplication.custom.ScaleImageView;

public class ShowSecretFragment extends Fragment {

    /**
     * Read from the fragment arguments in onCreateView. The three queries there, the comment query
     * and every cloud call all key on this id.
     */
    String ObjectID;
    String secret;
    String imageURL;
    boolean allowFollow;
    boolean hidden;

    /**
     * Stays null until the Secret fetch succeeds. The comment dialog's positive action and the
     * delete dialog both write through it, so they rely on that fetch having completed.
     */
    ParseObject secretObject;
    /**
     * Working copy of the current user's "likes" array. The add and remove methods replace it from
     * a fresh server read before each change. The remove path sets it to null when the user has no
     * such array.
     */
    List<Object> postLikedArr;
    List<Object> postHatedArr;
    DisplayImageOptions options;
    MaterialDialog deleteDialog;
    MaterialDialog flagDialog, commentDialog;
    MediaPlayer player;
    EditText commentInput;
    CharSequence flagText;
    String audioURL;

    ParseUser user;
    ParseUser secretOwner;
    String city;
    String country;
    /**
     * Copied from the Secret's "comments" column on load. Saving a comment increments the server
     * object, not this field.
     */
    int comments;
    /**
     * Chooses the text colour scheme in changeFont: 0 gives white text, any other value gives
     * black text.
     */
    int colorIndex;
    ParseGeoPoint location;

    TextView secretText;
    ParallaxListView listView;
    ScaleImageView imageView;
    ImageButton playButton;
    /**
     * Turns true once getItemView binds a comment written by the current user, and nothing in this
     * class sets it back. It gates saving a Contacts row from the chat icon.
     */
    boolean commented = false;

    CommentAdapter commentAdapter;
    ImageView iv_share, add_icon, iv_report, iv_comment, iv_like, iv_hate;
    TextView tv_like, tv_hate;
    ImageView barLogo;
    TextView showObject;
    /**
     * islike and isHate come from the startup queries and are flipped only after the user's array
     * save succeeds. The tap handlers use them to choose between adding and removing.
     */
    boolean isFollowed;
    boolean islike;
    boolean isHate;
    /**
     * likes and hates start from the Secret's counters and are then adjusted locally by one per
     * successful toggle. They are never re-read from the server afterwards.
     */
    int likes;
    Point size;
    RelativeLayout rl_sub_menu;
    RelativeLayout rl_like, rl_hate;
    int hates;

    Toolbar toolbar;

    static String TAG = "ShowSecretActivity";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // getArguments() must be non-null here or this throws. A null "ObjectID" skips all three
        // queries below, which leaves the header unfilled.
        ObjectID = getArguments().getString("ObjectID");
        Log.d("G7G", "object " + ObjectID);

        View v = inflater.inflate(R.layout.activity_show_secret, container, false);

        // These options are also set as the loader's defaults below. Images are cached both in
        // memory and on disk, so reopening the same secret can skip the network.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(null) // resource or drawable
                .showStubImage( R.drawable.ic_empty) // resource or drawable
                .showImageOnFail(R.drawable.ic_error) // resource or drawable
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        // LIFO processing means the most recently requested image is fetched first. The loader
        // threads run two steps below normal priority so that they yield to the UI thread.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder( this.getActivity() )
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .writeDebugLogs()
                .defaultDisplayImageOptions(options)
                .build();

        // Configures the ImageLoader singleton. downloadImage obtains the same instance through
        // getInstance and depends on this having run first.
        ImageLoader.getInstance().init(config);

        listView = (ParallaxListView) v.findViewById(R.id.list_view);
        // The adapter's query factory reads ObjectID when each query is built. In this class,
        // comment loading is driven by the explicit loadObjects calls made after the Secret
        // arrives and after comment or like changes.
        commentAdapter = new CommentAdapter(getActivity().getBaseContext());
        View header = getActivity().getLayoutInflater().inflate(R.layout.secret, null);

        size = new Point();
        // Fills size with the display dimensions in pixels.
        getActivity().getWindowManager().getDefaultDisplay().getSize(size);

        AbsListView.LayoutParams param = new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        header.setLayoutParams(param);
        // The header scrolls with a parallax effect above the comment rows. It is attached before
        // the adapter is set.
        listView.addParallaxedHeaderView(header);
        listView.setAdapter(commentAdapter);

        // Locate the views in the secret header
        playButton = (ImageButton)header.findViewById(R.id.imageButton);
        imageView = (ScaleImageView) header.findViewById(R.id.imageView2);
        iv_share = (ImageView)header.findViewById(R.id.iv_share);
        add_icon = (ImageView)header.findViewById(R.id.imageView13);
        iv_report = (ImageView)header.findViewById(R.id.iv_report);
        iv_comment = (ImageView)header.findViewById(R.id.iv_comment);
        iv_like = (ImageView)header.findViewById(R.id.iv_like);
        iv_hate = (ImageView)header.findViewById(R.id.iv_hate);
        secretText = (TextView) header.findViewById(R.id.textView20);
        tv_like = (TextView)header.findViewById(R.id.tv_like);
        tv_hate = (TextView)header.findViewById(R.id.tv_hate);
        rl_sub_menu = (RelativeLayout)header.findViewById(R.id.rl_sub_menu);
        rl_like = (RelativeLayout)header.findViewById(R.id.rl_like);
        rl_hate = (RelativeLayout)header.findViewById(R.id.rl_hate);

        postLikedArr = new ArrayList<>();
        postHatedArr = new ArrayList<>();


        iv_report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flagPost();
            }
        });

        iv_comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addComment();
            }
        });

        add_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        rl_like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Signed-out taps on like or hate are ignored, unlike comment and flag, which open
                // SplashActivity.
                if (ParseUser.getCurrentUser() != null) {
                    // islike is still false until the startup like query returns, so a tap before
                    // then is treated as a new like.
                    if (islike) {
                        performdislike();
                    } else {
                        performlike();
                    }
                }

            }
        });

        rl_hate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ParseUser.getCurrentUser() != null) {
                    if (isHate) {
                        performunhate();
                    } else {
                        performhate();
                    }
                }
            }
        });

        if (ObjectID != null) {
            ParseQuery<ParseUser> query = ParseUser.getQuery();
            // Matching a scalar against the "likes" array finds users whose array contains
            // ObjectID. The second clause narrows the result to the current user, so any non-empty
            // result means this user has already liked the post.
            query.whereEqualTo("likes", ObjectID).whereEqualTo("objectId", ParseUser.getCurrentUser() == null ? null : ParseUser.getCurrentUser().getObjectId());
            query.findInBackground(new FindCallback<ParseUser>() {
                public void done(List<ParseUser> objects, ParseException e) {
                    if (e == null) {
                        if( objects.size() > 0 )
                            islike = true;
                        else
                            islike = false;
                        // Not liked shows menu_home_on and liked shows menu_home_off. The add and
                        // remove paths further down use the same mapping.
                        if(!islike){
                            iv_like.setImageResource(R.drawable.menu_home_on);
                        }
                        else
                            iv_like.setImageResource(R.drawable.menu_home_off);

                    } else {
                        Log.d(TAG, "query_like error: " + e.getMessage());
                    }
                }
            });
            ParseQuery<ParseUser> queryhate = ParseUser.getQuery();
            // Same check as the like query, against the user's "hates" array.
            queryhate.whereEqualTo("hates", ObjectID).whereEqualTo("objectId", ParseUser.getCurrentUser() == null ? null : ParseUser.getCurrentUser().getObjectId());
            queryhate.findInBackground(new FindCallback<ParseUser>() {
                public void done(List<ParseUser> objects, ParseException e) {
                    if (e == null) {
                        if( objects.size() > 0 )
                            isHate = true;
                        else
                            isHate = false;
                        if(!isHate) {
                            iv_hate.setImageResource(R.drawable.menu_home_on);
                        }
                        else
                            iv_hate.setImageResource(R.drawable.menu_home_off);

                    } else {
                        Log.d(TAG, "query_hate error: " + e.getMessage());
                    }
                }
            });
            ParseQuery<ParseObject> query2 = ParseQuery.getQuery("Secret");
            // Fetches the Secret by id. Every field below is copied from the returned object, and
            // the header is filled only on success. A failure just logs and leaves the header
            // empty.
            query2.getInBackground( ObjectID, new GetCallback<ParseObject>() {
                public void done(ParseObject object, ParseException e) {
                    if (e == null) {
                        secretObject = object;
                        // secretOwner and user both take the same "user" pointer. secretOwner is
                        // the one stored as the comment's "owner".
                        secretOwner = object.getParseUser("user");
                        city = object.getString("city");
                        secret = object.getString("secret");
                        imageURL = object.getString("image");
                        country = object.getString("country");
                        comments = object.getInt("comments");
                        colorIndex = object.getInt("colorIndex");
                        likes = object.getInt("likes");
                        hidden = object.getBoolean("hidden");
                        location = object.getParseGeoPoint("location");
                        user = object.getParseUser("user");
                        audioURL = object.getString("audio");
                        allowFollow = object.getBoolean("allowFollow");
                        hates = object.getInt("hates");

                        // Loads the comment rows now that the post exists, using the
                        // ObjectID-keyed query built in CommentAdapter.
                        commentAdapter.loadObjects();

                        // A null "image" makes downloadImage do nothing, so rl_sub_menu keeps
                        // whatever visibility the layout gives it.
                        downloadImage(imageURL);
                        secretText.setText(secret);
                        tv_like.setText(likes + " ");
                        tv_hate.setText(hates + " ");

                        // change color
                        changeFont();

                        // The play button appears only when the Secret has an "audio" URL. The
                        // player streams from that URL on the music stream.
                        if (audioURL != null) {
                            playButton.setVisibility(View.VISIBLE);

                            try {
                                player = new MediaPlayer();

                                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                player.setDataSource(audioURL);
                                // prepareAsync returns right away and preparation continues in the
                                // background. If setDataSource throws, the catch below hides the
                                // button again.
                                player.prepareAsync();

                                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mp) {
                                        // Finished playback puts the icon back to play, so the
                                        // next tap restarts from isPlaying being false.
                                        playButton.setImageResource(R.drawable.play);
                                    }
                                });

                            } catch (Exception e1) {
                                playButton.setVisibility(View.INVISIBLE);
                            }

                            playButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // A single button toggles between start and pause according to
                                    // the player's current state, swapping the icon each time.
                                    if (!player.isPlaying()) {
                                        player.start();
                                        playButton.setImageResource(R.drawable.pause);
                                    } else {
                                        player.pause();
                                        playButton.setImageResource(R.drawable.play);
                                    }
                                }
                            });
                        }

                        // Share is wired only after the Secret loads, so taps on the icon before
                        // that do nothing.
                        iv_share.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                share();
                            }
                        });


                    } else {
                        Log.d("object", "retrieve failed.");
                    }
                }
            });
        }


        // Both dialogs are built on every view creation and kept in fields. deletePost and
        // flagPost only show them.
        setupDeleteDialog();
        setupFlagDialog();

        // The custom commentbox view is inflated while the dialog is built. commentInput is looked
        // up from it just after build, before any show can happen.
        commentDialog = new MaterialDialog.Builder(this.getActivity())
                .title("評論")
                .titleColor(getResources().getColor(R.color.atlas_text_black))
                .contentColor(getResources().getColor(R.color.atlas_text_black))
                .customView(R.layout.commentbox, true)
                .positiveText("確定")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // Input that is empty or all whitespace is rejected with a toast and
                        // nothing is saved.
                        if (commentInput.getText().toString().trim().equals("")) {
                            Toast.makeText(ShowSecretFragment.this.getActivity().getBaseContext(), "請輸入文字", Toast.LENGTH_LONG).show();
                        } else {
                            // "secretId" holds the plain id string that CommentAdapter filters on,
                            // and "secret" holds the pointer to the object. The untrimmed text is
                            // what gets stored as the message.
                            ParseObject comment = new ParseObject("Comment");
                            comment.put("message", commentInput.getText().toString());
                            comment.put("owner", secretOwner);
                            comment.put("secret", secretObject);
                            comment.put("secretId", ObjectID);
                            comment.put("user", ParseUser.getCurrentUser());

                            // The steps are chained: save the Comment, then bump the Secret's
                            // counter and call CommentSaved, then reload the list and subscribe to
                            // pushes. A failure at any step stops the steps after it, and only
                            // logs.
                            comment.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if (e == null) {
                                        // increment is applied as an atomic add on the server when
                                        // the save runs. That keeps concurrent commenters from
                                        // overwriting each other's counts.
                                        secretObject.increment("comments");
                                        secretObject.saveInBackground();

                                        HashMap<String, String> paramscomment = new HashMap<String, String>();

                                        paramscomment.put("secretId", ObjectID);
                                        paramscomment.put("userId", ParseUser.getCurrentUser().getObjectId());

                                        ParseCloud.callFunctionInBackground("CommentSaved", paramscomment, new FunctionCallback<String>() {
                                            public void done(String value, ParseException e) {
                                                if (e == null) {
                                                    commentAdapter.loadObjects();

                                                    // Subscribes the device to the post's channel, for
                                                    // example "a_" + "Xy12" gives "a_Xy12", so later
                                                    // activity on this post can be pushed to it.
                                                    ParsePush.subscribeInBackground("a_" + ObjectID, new SaveCallback() {
                                                        @Override
                                                        public void done(ParseException e) {
                                                            if (e == null) {
                                                                Log.d("G9G", "successfully subscribed to the broadcast channel. Splash");
                                                            } else {
                                                                Log.e("G9G", "failed to subscribe for push Splash ", e);
                                                            }
                                                        }
                                                    });

                                                } else {
                                                    Log.e("G9G", "error in like");
                                                }
                                            }
                                        });

                                    } else {
                                        Log.d("G9G", "The user cannot save comment");
                                    }


                                }
                            });
                            // Dismissal happens as soon as the save is queued, before the
                            // background callbacks report the result.
                            dialog.dismiss();
                        }
                    }
                })
                .negativeText("取消")
                .build();

        commentInput = (EditText) commentDialog.getCustomView().findViewById(R.id.editText4);

        return v;

    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // player exists only when the Secret had an audio URL, so it is released only in that
        // case.
        if(player != null)
        {
            player.release();
        }
    }

    /**
     * Starts an asynchronous load into imageView with the shared options. rl_sub_menu is made
     * visible only in onLoadingComplete. Started, failed and cancelled loads leave it as it was.
     */
    void downloadImage(String imageURL) {

        if (imageURL != null) {

            ImageLoader imageLoader = ImageLoader.getInstance();

            imageLoader.displayImage(imageURL, imageView, options, new ImageLoadingListener()  {
                @Override
                public void onLoadingStarted(String s, View view) {

                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {

                    rl_sub_menu.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingCancelled(String s, View view) {

                }
            });

        }

    }

    void changeFont() {
        // The text shadow is drawn in the opposite colour, with radius 1.6 and offset (1.5, 1.3),
        // so the text stays readable over both light and dark images.
        if (colorIndex == 0) {
            // white font
            secretText.setTextColor(Color.WHITE);
            tv_like.setTextColor(Color.WHITE);
            tv_hate.setTextColor(Color.WHITE);
            secretText.setShadowLayer(1.6f, 1.5f, 1.3f, Color.BLACK);
        } else {
            // black font
            secretText.setTextColor(Color.BLACK);
            tv_like.setTextColor(Color.BLACK);
            tv_hate.setTextColor(Color.BLACK);
            secretText.setShadowLayer(1.6f, 1.5f, 1.3f, Color.WHITE);
        }
    }

    /*
     * generate random number between 1 and n
     */
    public int randomNumber(int n) {
        // The seed is the current millisecond, so two calls within the same millisecond return the
        // same value. n must be positive, because nextInt throws otherwise. For n = 6 the range
        // 0..5 shifts to 1..6.
        Random generator = new Random(System.currentTimeMillis());
        return generator.nextInt(n) + 1;
    }


    /**
     * getItemView fills one of these for every row it inflates and stores it as that row's tag.
     */
    static class ViewHolderItem {
        ImageView commentimageView;
        ImageView chatImageView;
        ImageView heartImage;

        TextView commentMessage;
        TextView likeTextView;
        TextView relativeTime;
    }



    /**
     * Feeds the comment rows under the header. Each row shows an avatar, message, relative time
     * and like count, plus a chat icon and a heart that act for the signed-in user.
     */
    public class CommentAdapter extends ParseQueryAdapter<ParseObject> {


        public CommentAdapter(Context context) {

            // Keeps only comments for this post, oldest first and at most 200. Any older comments
            // past that limit are not shown.
            super(context, new QueryFactory<ParseObject>() {
                public ParseQuery create() {
                    ParseQuery query = new ParseQuery("Comment");
                    query.whereEqualTo("secretId", ObjectID);
                    query.orderByAscending("createdAt");
                    query.setLimit(200);

                    return query;
                }
            });
        }

        @Override
        public View getItemView(final ParseObject object, View v, ViewGroup parent) {
            // The value returned by super is discarded, and v is replaced by a fresh inflation, so
            // every bind builds a new row.
            super.getItemView(object, v, parent);

            final ViewHolderItem viewHolder;
            v = getActivity().getLayoutInflater().inflate(R.layout.comment_list, parent, false);

            viewHolder = new ViewHolderItem();

            viewHolder.commentimageView = (ImageView) v.findViewById(R.id.imageView3);
            viewHolder.chatImageView = (ImageView) v.findViewById(R.id.imageView9);
            viewHolder.commentMessage = (TextView) v.findViewById(R.id.textView2);
            viewHolder.likeTextView = (TextView) v.findViewById(R.id.textView4);
            viewHolder.relativeTime = (TextView) v.findViewById(R.id.textView3);
            viewHolder.heartImage = (ImageView) v.findViewById(R.id.imageView4);

            v.setTag(viewHolder);


            // Signed in, the chat icon is hidden and disabled on the user's own comments and shown
            // on others'. Signed out, it keeps the layout default.
            if( ParseUser.getCurrentUser() != null)
            {
                // Every comment needs a "user" pointer with an id, because it is dereferenced here
                // and again for the avatar.
                if( object.getParseUser("user").getObjectId().equals(ParseUser.getCurrentUser().getObjectId()) ){
                    viewHolder.chatImageView.setVisibility(View.INVISIBLE);
                    viewHolder.chatImageView.setClickable(false);
                    commented = true;
                }
                else
                {
                    viewHolder.chatImageView.setVisibility(View.VISIBLE);
                    viewHolder.chatImageView.setClickable(true);
                }
            }

            // pick one of 50 avatar drawables from the commenter's id
            int resID = getResources().getIdentifier("user_icon" + ((object.getParseUser("user").getObjectId().hashCode()%50)+50)%50, "drawable", getActivity().getPackageName());
            // hashCode() % 50 can be negative in Java, so adding 50 and taking % 50 again maps it
            // to 0..49. For example, -123 gives -23, then 27, which is "user_icon27".
            // getIdentifier returns 0 when no drawable has that name.
            viewHolder.commentimageView.setImageResource(resID);

            viewHolder.chatImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (ParseUser.getCurrentUser() != null) {

                        // The user row is loaded in the background, so the username is filled
                        // even when the comment holds only a pointer.
                        object.getParseUser("user").fetchInBackground(new GetCallback<ParseUser>() {
                            public void done(ParseUser checkUser, ParseException e1) {
                                if (e1 != null) {
                                    e1.printStackTrace();
                                    return;
                                }

                                String followingID = checkUser.getObjectId();
                                String followingUsername = checkUser.getUsername();

                                // commented reflects only rows bound so far, so it is true only if
                                // the user's own comment has already been displayed in this list.
                                if (commented == true) {
                                    ParseObject contact = new ParseObject("Contacts");

                                    // The Contacts row stores the commenter's id and username
                                    // fetched just above.
                                    contact.put("userID", followingID);
                                    contact.put("username", followingUsername);
                                    contact.saveInBackground();

                                } else {
                                    Toast.makeText(getActivity().getApplicationContext(), "Please comment first", Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    } else {
                        Intent new_intent = new Intent(getActivity(), SplashActivity.class);
                        startActivity(new_intent);
                    }
                }
            });

            final String commentMessage = object.getString("message");
            final int likes = object.getInt("likes");

            Resources r = getContext().getResources();
            float px = 200;
            // The width limit is the screen width minus 200 raw pixels, not dp. On a
            // 1080-pixel-wide screen that is 880.
            viewHolder.commentMessage.setMaxWidth(r.getDisplayMetrics().widthPixels - (int)px);
            viewHolder.commentMessage.setText(commentMessage);
            Date date = new Date();

            // Measured against now with minute resolution, for example a comment from five minutes
            // ago. It requires createdAt, which is set on objects read from the server.
            CharSequence relativeTime = DateUtils.getRelativeTimeSpanString(object.getCreatedAt().getTime(), date.getTime(), DateUtils.MINUTE_IN_MILLIS);

            viewHolder.likeTextView.setText(likes + " ");
            // Puts the small heart icon at the end of the like count.
            viewHolder.likeTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.heart_icon_small, 0);

            viewHolder.relativeTime.setText(relativeTime);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            v.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return false;
                }
            });

            // The heart reflects and toggles likes only for a signed-in user. Otherwise it keeps
            // its layout image and has no listener.
            if( ParseUser.getCurrentUser() != null) {

                Log.d("G9G", "if 0: " + object.get("message"));


                // A comment with no "likesUsers" field keeps the layout's default heart.
                if (object.has("likesUsers")) {
                    if( object.getList("likesUsers").contains( ParseUser.getCurrentUser().getObjectId() ))
                        viewHolder.heartImage.setImageResource(R.drawable.heart_icon_comment_red);
                    else
                        viewHolder.heartImage.setImageResource(R.drawable.heart_icon_comment_black);
                }

                viewHolder.heartImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The local object is not modified. After any successful cloud call the
                        // whole list is reloaded, which redraws the counts and hearts from the
                        // server. Membership of the user's id in "likesUsers" chooses unlike, and
                        // an absent list or a missing id chooses like.
                        if (object.has("likesUsers")) {

                            if (object.getList("likesUsers").contains(ParseUser.getCurrentUser().getObjectId())) {
                                HashMap<String, String> params = new HashMap<String, String>();
                                params.put("commentId", object.getObjectId());
                                params.put("likeUserId", ParseUser.getCurrentUser().getObjectId());

                                ParseCloud.callFunctionInBackground("CommentDisliked", params, new FunctionCallback<String>() {
                                    public void done(String value, ParseException e) {
                                        if (e == null) {
                                            commentAdapter.loadObjects();
                                        } else {
                                            Log.e("commentlike", "error in like");
                                        }
                                    }
                                });

                            } else {
                                HashMap<String, String> params = new HashMap<String, String>();
                                params.put("commentId", object.getObjectId());
                                params.put("likeUserId", ParseUser.getCurrentUser().getObjectId());

                                ParseCloud.callFunctionInBackground("CommentLiked", params, new FunctionCallback<String>() {
                                    public void done(String value, ParseException e) {
                                        if (e == null) {
                                            commentAdapter.loadObjects();
                                        } else {
                                            Log.e("commentlike", "error in like");
                                        }
                                    }
                                });
                            }



                        } else {
                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put("commentId", object.getObjectId());
                            params.put("likeUserId", ParseUser.getCurrentUser().getObjectId());

                            ParseCloud.callFunctionInBackground("CommentLiked", params, new FunctionCallback<String>() {
                                public void done(String value, ParseException e) {
                                    if (e == null) {
                                        commentAdapter.loadObjects();
                                    } else {
                                        Log.e("commentlike", "error in like");
                                    }
                                }
                            });

                        }


                    }
                });
            }

            return v;
        }
    }

    /**
     * Signed-out users are sent to SplashActivity instead of the dialog.
     */
    void addComment() {
        // commentDialog is built in onCreateView, so this must run after the view exists.
        if (ParseUser.getCurrentUser() != null) {
            commentDialog.show();
        } else {
            Intent intent = new Intent(getActivity(), SplashActivity.class);
            startActivity(intent);
        }

    }

    void deletePost() {
        // The dialog's positive action writes through secretObject, which has to have been loaded
        // by then.
        deleteDialog.show();
    }

    void flagPost() {
        if (ParseUser.getCurrentUser() != null) {
            flagDialog.show();
        } else {
            Intent intent = new Intent(getActivity(), SplashActivity.class);
            startActivity(intent);
        }
    }

    /**
     * The content asks for confirmation, and nothing is written until the positive button is
     * pressed.
     */
    void setupDeleteDialog() {
        deleteDialog = new MaterialDialog.Builder( this.getActivity() )
                .title("刪除帖子")
                .titleColor(getResources().getColor(R.color.atlas_text_black))
                .contentColor(getResources().getColor(R.color.atlas_text_black))
                .content("真的要刪除？刪除後無法復原")
                .positiveText("確定")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {

                        // The post is marked hidden rather than deleted. The hosting activity
                        // finishes once the save succeeds.
                        secretObject.put("hidden", true);
                            secretObject.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    // On a failed save, a generic error string is shown and the
                                    // return keeps the screen open.
                                    if (e != null) {
                                        Toast.makeText(ShowSecretFragment.this.getActivity().getBaseContext(), R.string.register_error_msg_unknown_reason, Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    Toast.makeText(ShowSecretFragment.this.getActivity().getBaseContext(), "已刪除帖子", Toast.LENGTH_SHORT).show();
                                    ShowSecretFragment.this.getActivity().finish();
                                }
                            });

                    }

                })
                .negativeText("取消")
                .build();
    }

    void setupFlagDialog() {
        // The choices come from R.array.flag_items. Choosing one saves a Flag row right away, with
        // no second confirmation.
        flagDialog = new MaterialDialog.Builder( this.getActivity() )
                .title("舉報")
                .items(R.array.flag_items)
                .titleColor(getResources().getColor(R.color.atlas_text_black))
                .contentColor(getResources().getColor(R.color.atlas_text_black))
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        // flagText is kept in a field so that the save callback can show the
                        // chosen label.
                        flagText = text;
                        ParseObject flags = new ParseObject("Flag");
                        flags.put("secretId", ObjectID);
                        // secret is the text copied when the Secret loaded. It is still null if
                        // the flag is sent before that fetch finishes.
                        flags.put("secretText", secret);
                        flags.put("type", flagText);

                        flags.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {

                                Toast.makeText( ShowSecretFragment.this.getActivity().getBaseContext(), "已舉報為" + flagText, Toast.LENGTH_SHORT).show();

                            }
                        });
                    }
                })
                .negativeText("取消")
                .build();
    }

    /**
     * Callers have already checked for a signed-in user, and the user id below needs one. Server
     * state changes first. Only when SecretLiked succeeds does addToLikeArrayQuery update the
     * user's array and the header. An error just logs, and islike and the count stay the same.
     */
    void performlike() {

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("secretId", ObjectID);
        params.put("userId", ParseUser.getCurrentUser().getObjectId());

        ParseCloud.callFunctionInBackground("SecretLiked", params, new FunctionCallback<String>() {
            public void done(String value, ParseException e) {
                if (e == null) {
                    addToLikeArrayQuery();
                } else {
                    Log.d(TAG, "performlike error :" + e);
                }
            }
        });
    }

    /**
     * Mirror of performlike: SecretDisliked, then on success removeFromLikeArrayQuery.
     */
    void performdislike() {

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("secretId", ObjectID);
        params.put("userId", ParseUser.getCurrentUser().getObjectId());

        ParseCloud.callFunctionInBackground("SecretDisliked", params, new FunctionCallback<String>() {
            public void done(String value, ParseException e) {
                if (e == null) {
                    removeFromLikeArrayQuery();
                } else {
                    Log.d(TAG, "performdislike error :" + e);
                }
            }
        });



    }

    /**
     * Mirror of performlike for hates: PostHates, then on success addToHateArrayQuery.
     */
    void performhate() {

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("secretId", ObjectID);
        params.put("userId", ParseUser.getCurrentUser().getObjectId());

        ParseCloud.callFunctionInBackground("PostHates", params, new FunctionCallback<String>() {
            public void done(String value, ParseException e) {
                if (e == null) {
                    addToHateArrayQuery();
                } else {
                    Log.d(TAG, "performhate error :" + e);
                }
            }
        });
    }

    /**
     * PostUnhates, then on success removeFromHateArrayQuery to drop the id from the user's "hates"
     * array.
     */
    void performunhate() {

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("secretId", ObjectID);
        params.put("userId", ParseUser.getCurrentUser().getObjectId());

        ParseCloud.callFunctionInBackground("PostUnhates", params, new FunctionCallback<String>() {
            public void done(String value, ParseException e) {
                if (e == null) {
                    removeFromHateArrayQuery();
                } else {
                    Log.d(TAG, "performunhate error :" + e);
                }
            }
        });
    }

    public void share() {
        // Each call creates a new task, since an AsyncTask instance can run only once.
        new YourAsyncTask().execute();
    }

    private class YourAsyncTask extends AsyncTask<Void, Void, Void> {
        /**
         * Built when the task is constructed, on the thread that calls share(). It is shown in
         * onPreExecute and dismissed in onPostExecute.
         */
        ProgressDialog dialog = new ProgressDialog(getActivity(), ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
        Uri bmpUri;


        @Override
        protected void onPreExecute() {
            dialog.setMessage("Loading...");

            dialog.show();

            // Read and drawn from the views here, on the UI thread. Null when no bitmap image is
            // shown or the file write fails. The intent still carries the text.
            bmpUri = getLocalBitmapUri(imageView);

            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // startActivity is called on the worker thread here.
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
            shareIntent.putExtra(Intent.EXTRA_TEXT, "講呢D － http://share.example/app");
            shareIntent.setType("*/*");
            startActivity(Intent.createChooser(shareIntent, "Share to"));

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            if (dialog != null && dialog.isShowing()) {
                // The dismiss is guarded because the dialog may already have been closed.
                dialog.dismiss();
            }

        }
    }

    /**
     * Only a BitmapDrawable is handled. Its bitmap gets the secret text drawn on by
     * drawTextToBitmap and is written as a PNG to the public Downloads folder. The name is stamped
     * with the current millisecond, so every share writes a new file. The method returns a file
     * Uri for that file, or null on IOException.
     */
    public Uri getLocalBitmapUri(ImageView imageView) {
        // Extract Bitmap from ImageView drawable
        Drawable drawable = imageView.getDrawable();
        Bitmap bmp = null;
        if (drawable instanceof BitmapDrawable){
            bmp = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
            Bitmap drawingBmp = drawTextToBitmap( this.getActivity(), bmp, secretText.getText().toString());
            // Save this bitmap to a file.
            try {
                File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "share_image_" + System.currentTimeMillis() + ".png");
                // Creates Downloads if it is missing. The result is ignored, so a failure shows up
                // as an IOException when the stream opens.
                file.getParentFile().mkdirs();
                FileOutputStream out = new FileOutputStream(file);
                // PNG is lossless, so the quality value 80 has no effect.
                drawingBmp.compress(Bitmap.CompressFormat.PNG, 80, out);
                out.close();
                return Uri.fromFile(file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            return null;
        }
        return null;
    }

    public Bitmap drawTextToBitmap(Context mContext,  Bitmap bitmap,  String gText) {
        Resources resources = mContext.getResources();
        float scale = resources.getDisplayMetrics().density;

        // getConfig can return null. ARGB_8888 is then used so that copy() has a concrete format.
        android.graphics.Bitmap.Config bitmapConfig =   bitmap.getConfig();
        if(bitmapConfig == null) {
            bitmapConfig = Bitmap.Config.ARGB_8888;
        }

        // copy(..., true) returns a mutable copy, which a Canvas needs. This leaves the displayed
        // bitmap untouched.
        bitmap = bitmap.copy(bitmapConfig, true);
        Canvas canvas = new Canvas(bitmap);

        if (true) {
            secretText.setDrawingCacheEnabled(true);
            // The text is rendered from secretText's drawing cache as it appears on screen, not
            // from gText.
            Bitmap drawingBmp = secretText.getDrawingCache();

            // The text is placed 100 pixels from the left and top in the bitmap's own pixel
            // coordinates, whatever the image's size.
            canvas.drawBitmap(drawingBmp, 100, 100, null);

        }


        return bitmap;
    }


    public void addToLikeArrayQuery()
    {
        ParseQuery<ParseUser> query = ParseUser.getQuery();
        // Re-reads the current user's row from the server, so the append works on the stored array
        // rather than the local user object.
        query.whereEqualTo("objectId", ParseUser.getCurrentUser().getObjectId());

        query.findInBackground(new FindCallback<ParseUser>() {
            public void done(List<ParseUser> objects, ParseException e) {
                if (e == null) {
                    // An empty result changes nothing, and islike and the count stay as they were.
                    if (objects.size() > 0) {
                        ParseObject currentpeople = objects.get(0);
                        // With no likes column on the user, the current contents of postLikedArr,
                        // starting as an empty list (again empty after an unlike nulled it), are
                        // what get the id appended. Nothing here checks whether the id is already
                        // in the list.
                        if( currentpeople.getList("likes") != null )
                        {
                            postLikedArr = currentpeople.getList("likes");
                        }
                        else if (postLikedArr == null)
                            postLikedArr = new ArrayList<>();

                        postLikedArr.add(ObjectID);

                        ParseUser.getCurrentUser().put("likes", postLikedArr);
                        ParseUser.getCurrentUser().saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e == null) {
                                    islike = true;
                                    // The displayed count is bumped locally by one, for example
                                    // from 4 to 5. It is not re-read after SecretLiked changed the
                                    // server counter.
                                    likes ++;
                                    tv_like.setText(likes+"");
                                    iv_like.setImageResource(R.drawable.menu_home_off);

                                } else {
                                    Log.d(TAG, "addToLikeArrayQuery error :" + e);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    public void removeFromLikeArrayQuery()
    {
        ParseQuery<ParseUser> query = ParseUser.getQuery();
        query.whereEqualTo("objectId", ParseUser.getCurrentUser().getObjectId());

        query.findInBackground(new FindCallback<ParseUser>() {
            public void done(List<ParseUser> objects, ParseException e) {
                if (e == null) {
                    if (objects.size() > 0) {
                        ParseObject currentpeople = objects.get(0);
                        if( currentpeople.getList("likes") != null )
                        {
                            postLikedArr = currentpeople.getList("likes");
                        }
                        else{
                            // Setting null here makes the next addToLikeArrayQuery start from a
                            // new empty list when the user still has no array.
                            postLikedArr = null;
                        }
                        // If the id is absent, nothing is saved, and islike, likes and the icon
                        // keep their values. remove(Object) drops only the first match:
                        // ["a","x","a"] becomes ["x","a"], so "a" would still be present.
                        if(postLikedArr != null && postLikedArr.contains(ObjectID)) {
                            postLikedArr.remove(ObjectID);

                            ParseUser.getCurrentUser().put("likes", postLikedArr);
                            ParseUser.getCurrentUser().saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if (e == null) {
                                        // Decremented locally by one with no lower bound,
                                        // mirroring the increment on add.
                                        likes --;
                                        islike = false;
                                        tv_like.setText(likes+"");
                                        iv_like.setImageResource(R.drawable.menu_home_on);
                                    } else {
                                        Log.d(TAG, "removeFromLikeArrayQuery error :" + e);
                                    }
                                }
                            });
                        }

                    }
                }
            }
        });
    }

    public void addToHateArrayQuery()
    {
        ParseQuery<ParseUser> query = ParseUser.getQuery();
        // Same fresh server read of the current user as in addToLikeArrayQuery, here for the
        // "hates" array.
        query.whereEqualTo("objectId", ParseUser.getCurrentUser().getObjectId());

        query.findInBackground(new FindCallback<ParseUser>() {
            public void done(List<ParseUser> objects, ParseException e) {
                if (e == null) {
                    if (objects.size() > 0) {
                        ParseObject currentpeople = objects.get(0);
                        // With no hates column on the user, the current contents of postHatedArr,
                        // starting as an empty list (again empty after an unhate nulled it), are
                        // what get the id appended. Nothing here checks whether the id is already
                        // in the list.
                        if( currentpeople.getList("hates") != null )
                        {
                            postHatedArr = currentpeople.getList("hates");
                        }
                        else if (postHatedArr == null)
                            postHatedArr = new ArrayList<>();

                        postHatedArr.add(ObjectID);

                        ParseUser.getCurrentUser().put("hates", postHatedArr);
                        ParseUser.getCurrentUser().saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e == null) {
                                    // The local hate count goes up by one, and the icon switches
                                    // to menu_home_off to mark the post as hated.
                                    hates++;
                                    isHate = true;
                                    tv_hate.setText("" + hates);
                                    iv_hate.setImageResource(R.drawable.menu_home_off);

                                } else {
                                    Log.d(TAG, "addToHateArrayQuery error :" + e);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    public void removeFromHateArrayQuery()
    {
        ParseQuery<ParseUser> query = ParseUser.getQuery();
        query.whereEqualTo("objectId", ParseUser.getCurrentUser().getObjectId());

        query.findInBackground(new FindCallback<ParseUser>() {
            public void done(List<ParseUser> objects, ParseException e) {
                if (e == null) {
                    if (objects.size() > 0) {
                        ParseObject currentpeople = objects.get(0);
                        if( currentpeople.getList("hates") != null )
                        {
                            postHatedArr = currentpeople.getList("hates");
                        }
                        else{
                            // A null list skips the removal below, and the next add starts from a
                            // new list.
                            postHatedArr = null;
                        }
                        // As with likes, only the first occurrence is removed. An absent id leaves
                        // isHate, hates and the icon unchanged.
                        if(postHatedArr != null && postHatedArr.contains(ObjectID)) {
                            postHatedArr.remove(ObjectID);

                            ParseUser.getCurrentUser().put("hates", postHatedArr);
                            ParseUser.getCurrentUser().saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if (e == null) {
                                        // Decremented locally by one, and isHate is cleared so
                                        // that the next tap performs a hate again.
                                        hates --;
                                        isHate = false;
                                        tv_hate.setText(hates+"");
                                        iv_hate.setImageResource(R.drawable.menu_home_on);
                                    } else {
                                        Log.d(TAG, "removeFromHateArrayQuery error :" + e);
                                    }
                                }
                            });
                        }

                    }
                }
            }
        });
    }

}
