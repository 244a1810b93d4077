/*
 * Shows one secret post, looked up by the id passed in the launching intent, with its image, text,
 * optional audio and the comments below it. It lets the signed-in user like, hate, follow, comment
 * on, flag, delete or share the post. onCreate sets up the image loader and puts the post header
 * into a parallax list, then wires the click listeners. It then starts background queries: three
 * read the current user's like, hate and follow state, and one reads the Secret row that fills the
 * fields and the header. Each like, hate or follow action first calls a cloud function and, on
 * success, edits the user's "likes"/"hates" array or the Subscribe row, then updates the counters
 * and icons. CommentAdapter lists the Comment rows for the same id and handles comment likes.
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.nirhart.parallaxscroll.views.ParallaxListView;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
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

public class ShowSecretActivity extends AppCompatActivity {

    /**
     * Log tag used by most error logs; many debug logs use other literal tags instead.
     */
    static String TAG = "ShowSecretActivity";
    Toolbar toolbar;
    ImageButton playButton;
    MediaPlayer player;
    ScaleImageView imageView;

    /**
     * Id of the Secret row on screen, taken from the "ObjectID" intent extra. Every query, cloud
     * call and new row in this activity is keyed by it, including the comment query, which reads
     * it each time the adapter reloads.
     */
    String ObjectID;

    ImageView barLogo;
    TextView showObject;

    ImageView add_icon;

    Context mContext;

    ParallaxListView listView;
    View header;

    CommentAdapter commentAdapter;

    /**
     * Copies of the Secret row's fields, filled only when the Secret fetch succeeds. Until then
     * they are null, false or zero.
     */
    String imageURL, secret, city, country, audioURL;
    boolean hidden;
    /**
     * likes and hates are the counters shown in tv_like and tv_hate. They are changed locally by
     * one after each successful save and are not re-read from the server.
     */
    int comments, colorIndex, likes, hates;

    /**
     * Both are set from the Secret's "user" pointer. secretOwner is stored as "owner" on each new
     * Comment.
     */
    ParseUser secretOwner,user;
    /**
     * Null until the Secret fetch succeeds. The delete dialog and the comment save both
     * dereference it, so they rely on the fetch having finished.
     */
    ParseObject secretObject;
    ParseGeoPoint location;
    boolean allowFollow;

    /**
     * Working copies of the current user's "likes" and "hates" arrays. Each add or remove replaces
     * them with the server's list before editing, so the local contents only matter when the
     * server has no list.
     */
    List<Object> postLikedArr;
    List<Object> postHatedArr;

    List<Object> secretSubscriberArr;
    /**
     * Subscribers list of this secret's Subscribe row. It starts empty and serves as the base list
     * when no Subscribe row exists yet.
     */
    List<Object> userSubscriberArr;

    /**
     * Set to true when any loaded comment row belongs to the current user. It gates saving a
     * Contacts row from the chat icon, and is only set back to false at the start of onCreate.
     */
    boolean commented;

    ImageView iv_like;
    ImageView iv_hate;
    TextView tv_like;
    TextView tv_hate;
    TextView tv_follow;
    RelativeLayout rl_sub_menu;
    RelativeLayout rl_like;
    RelativeLayout rl_hate;

    /**
     * These mirror the server state read by the startup queries and updated after each successful
     * save. The click listeners use them to pick between the add and remove actions.
     */
    boolean islike;
    boolean isHate;
    boolean isFollowed;

    ImageView iv_report;
    ImageView iv_comment;
    ImageView iv_share;

    ImageView iv_gif_bg;

    // MaterialDialog
    MaterialDialog deleteDialog;
    MaterialDialog commentDialog;
    /**
     * The text field inside commentDialog's custom view; it is looked up right after the dialog is
     * built.
     */
    EditText commentInput;
    MaterialDialog flagDialog;
    /**
     * The last chosen flag label, kept so the save callback can show it in its toast.
     */
    CharSequence flagText;
    ProgressDialog commentLoadingDialog;

    /**
     * Shows a stub image while the URI is empty and an error image on failure, and caches in
     * memory and on disk. It is also the loader's default options.
     */
    DisplayImageOptions options;


    private long mLastClickTime = 0;

    TextView  secretText;
    /**
     * Filled with the display size in onCreate.
     */
    Point size;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reset before the comment list can load, because comment rows set it to true.
        commented = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_secret);

        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(null)
                .showStubImage(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        // LIFO processing loads the most recently requested image first. Disk cache files are
        // named by MD5 of the URL, loader threads run two steps below normal priority, and only
        // one size of each image is kept in memory.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).threadPriority(Thread.NORM_PRIORITY - 2).denyCacheImageMultipleSizesInMemory().diskCacheFileNameGenerator(new Md5FileNameGenerator()).tasksProcessingOrder(QueueProcessingType.LIFO).writeDebugLogs().defaultDisplayImageOptions(options).build();

        // Initialises the shared loader singleton; downloadImage depends on this having run first.
        ImageLoader.getInstance().init(config);

        mContext = this;

        listView = (ParallaxListView) findViewById(R.id.list_view);

        final LayoutInflater inflater = getLayoutInflater();
        // Inflated without a parent, so the layout params are set explicitly as AbsListView
        // params, which a list header needs.
        header = inflater.inflate(R.layout.secret, null);
                size = new Point();
                getWindowManager().getDefaultDisplay().getSize(size);
                header.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The header becomes the list's first row and scrolls with a parallax effect; all post
        // views below are found inside it.
        listView.addParallaxedHeaderView(header);


        playButton = (ImageButton) header.findViewById(R.id.imageButton);
        imageView = (ScaleImageView) header.findViewById(R.id.imageView2);
        iv_share = (ImageView) header.findViewById(R.id.iv_share);
        add_icon = (ImageView) header.findViewById(R.id.imageView13);
        iv_report = (ImageView)header.findViewById(R.id.iv_report);
        iv_comment = (ImageView)header.findViewById(R.id.iv_comment);
        iv_like = (ImageView)header.findViewById(R.id.iv_like);
        iv_hate = (ImageView)header.findViewById(R.id.iv_hate);
        iv_gif_bg  = (ImageView)header.findViewById(R.id.iv_gif_bg);
        secretText = (TextView)header.findViewById(R.id.textView20);
        tv_like = (TextView)header.findViewById(R.id.tv_like);
        tv_hate = (TextView)header.findViewById(R.id.tv_hate);
        tv_follow = (TextView)header.findViewById(R.id.tv_follow);
        rl_sub_menu = (RelativeLayout)header.findViewById(R.id.rl_sub_menu);
        rl_like = (RelativeLayout)header.findViewById(R.id.rl_like);
        rl_hate = (RelativeLayout)header.findViewById(R.id.rl_hate);


        // Empty lists rather than null, so the add paths always have a list to append to when the
        // server has none.
        postLikedArr =   new ArrayList<>();
        postHatedArr =   new ArrayList<>();

        secretSubscriberArr =new ArrayList<>();
        userSubscriberArr =new ArrayList<>();

        // Click ImageView report
        iv_report.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                flagPost();

            }

        });

        // Click ImageView comment
        iv_comment.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                addComment();

            }

        });

        // Click ImageView add_icon
        add_icon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }

        });

        // Click ImageView like
        rl_like.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Signed-out taps do nothing. The button stays disabled until the whole chain
                // ends, so a double tap cannot start two requests. Every end path in the perform
                // and array methods re-enables it.
                if (ParseUser.getCurrentUser() != null) {
                    rl_like.setEnabled(false);
                    // islike picks the direction: a liked post is un-liked, otherwise liked.
                    if (islike){
                        performdislike();

                    }
                    else{
                        performlike();

                    }
                }
           }

        });


        // Click ImageView dislike
        rl_hate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same guard and disable pattern as the like button, driven by isHate.
                if (ParseUser.getCurrentUser() != null) {
                rl_hate.setEnabled(false);
                if (isHate){
                    performunhate();

                }
                else{
                    performhate();

                }
                }
            }

        });


        // Click Follow
        tv_follow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Unlike like and hate, follow is not disabled while a request runs; each tap acts
                // on the current isFollowed.
                if (ParseUser.getCurrentUser() != null) {
                if (isFollowed){
                    performunfollow();

                }
                else{
                    performfollow();

                }
                }
            }

        });


        Log.d("G9G", "123456123456123 : "+getIntent().getExtras().getString("ObjectID"));

        // Without this extra no query runs and the header stays empty.
        if(getIntent().hasExtra("ObjectID")) {
            ObjectID = getIntent().getExtras().getString("ObjectID");
            Log.d("G9G", "ObjectID : " +ObjectID);
            Log.d("G9G", "getCurrentUser() : " +ParseUser.getCurrentUser());
            if (ParseUser.getCurrentUser() != null) {

                Log.d("G9G", "ParseUser.getCurrentUser() : " +ParseUser.getCurrentUser().getUsername() );
                // On a Parse array field, whereEqualTo matches rows whose array contains the
                // value. This query therefore returns the user's own row only when its "likes"
                // array holds this post's id: one row means liked, none means not.
                ParseQuery<ParseUser> query_like = ParseUser.getQuery();
                query_like.whereEqualTo("objectId", ParseUser.getCurrentUser().getObjectId())
                        .whereEqualTo("likes", ObjectID);

                query_like.findInBackground(new FindCallback<ParseUser>() {
                    @Override
                    public void done(final List<ParseUser> list,
                                     ParseException e) {

                        if (e == null) {
                            Log.d("G9G", "list : " +list.size());
                            // The result sets both the flag and the icon, so the button shows the
                            // server state before the first tap.
                            if (list.size() > 0) {
                                islike = true;
                            } else {
                                islike = false;
                            }

                            if (!islike) {
                                iv_like.setImageResource(R.drawable.btn_like_unselected);
                            } else {
                                iv_like.setImageResource(R.drawable.btn_like_selected);
                            }
                        } else {
                            // Something has gone wrong
                            Log.d(TAG, "query_like error: " + e.getMessage());
                        }

                    }
                });

                // Same check against the user's "hates" array, driving isHate and the dislike
                // icon.
                ParseQuery<ParseUser> query_hate = ParseUser.getQuery();
                query_hate.whereEqualTo("objectId", ParseUser.getCurrentUser().getObjectId())
                        .whereEqualTo("hates", ObjectID);

                query_hate.findInBackground(new FindCallback<ParseUser>() {
                    @Override
                    public void done(final List<ParseUser> list,
                                     ParseException e) {

                        if (e == null) {
                            if (list.size() > 0) {
                                isHate = true;
                            } else {
                                isHate = false;
                            }

                            if (!isHate) {
                                iv_hate.setImageResource(R.drawable.btn_dislike_unselected);
                            } else {
                                iv_hate.setImageResource(R.drawable.btn_dislike_selected);
                            }
                        } else {
                            // Something has gone wrong
                            Log.d(TAG, "query_hate error: " + e.getMessage());
                        }

                    }
                });

                // Finds this secret's Subscribe row only if its "subscribers" array contains the
                // current user's id. Any match counts as followed.
                ParseQuery query_follow = ParseQuery.getQuery("Subscribe");
                query_follow.whereEqualTo("secretId", ObjectID).whereEqualTo("subscribers",ParseUser.getCurrentUser().getObjectId());
                query_follow.findInBackground(new FindCallback<ParseObject>() {
                    @Override
                    public void done(List<ParseObject> list, ParseException e) {
                        if (e == null) {
                            Log.d("TAG", "query_follow list: " + list.size());
                            if (list.size() > 0) {
                                isFollowed = true;
                            } else {
                                isFollowed = false;
                            }

                            // Not followed shows the plain rounded background with "+ Follow";
                            // followed shows the pressed background with "Followed".
                            if (!isFollowed) {
                                tv_follow.setBackgroundResource(R.drawable.tv_rounded_corner);
                                tv_follow.setText("+ Follow");
                            } else {
                                tv_follow.setBackgroundResource(R.drawable.tv_rounded_corner_pressed);
                                tv_follow.setText("Followed");
                            }

                        } else {
                            // Something has gone wrong
                            Log.d("TAG", "query_follow error: " + e.getMessage());
                        }

                    }
                });
            }

            // Runs for signed-out users too, so anyone can read the post; only the user-state
            // queries above need a sign-in.
            ParseQuery<ParseObject> query = ParseQuery.getQuery("Secret");
            query.getInBackground(ObjectID, new GetCallback<ParseObject>() {
                public void done(final ParseObject secretobject, ParseException e) {
                    if (e == null) {
                        secretObject  = secretobject;
                        secretOwner = secretObject.getParseUser("user");
                        city = secretObject.getString("city");
                        secret = secretObject.getString("secret");
                        imageURL = secretObject.getString("image");
                        country = secretObject.getString("country");
                        comments = secretObject.getInt("comments");
                        colorIndex = secretObject.getInt("colorIndex");
                        likes = secretObject.getInt("likes");
                        hidden = secretObject.getBoolean("hidden");
                        location = secretObject.getParseGeoPoint("location");
                        user = secretObject.getParseUser("user");
                        audioURL = secretObject.getString("audio");
                        allowFollow = secretObject.getBoolean("allowFollow");
                        hates = secretObject.getInt("hates");

                        // Reloads the comment list once the Secret has arrived. It uses
                        // commentAdapter, which is assigned at the end of onCreate.
                        commentAdapter.loadObjects();

                        // A null image URL loads nothing, and the sub menu then stays hidden.
                        downloadImage(imageURL);

                        secretText.setText(secret);


                        // Counters are shown with a trailing space here; later updates after a
                        // save omit it.
                        tv_like.setText(likes + " ");
                        tv_hate.setText(hates+ " ");


                        // Must run after colorIndex is read, since the text colours depend on it.
                        changeFont();

                        // The play button appears only for posts with an audio URL. The player
                        // buffers asynchronously; if setup throws, the button is hidden again, but
                        // the click listener below is still attached.
                        if (audioURL != null) {
                            playButton.setVisibility(View.VISIBLE);

                            //play audio onClick
                            try {
                                player = new MediaPlayer();
                                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                player.setDataSource(audioURL);
                                player.prepareAsync(); // might take long! (for buffering, etc)

                                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    public void onCompletion(MediaPlayer mp) {
                                        playButton.setImageResource(R.drawable.play);
                                    }
                                });

                            } catch (Exception e1) {
                                playButton.setVisibility(View.INVISIBLE);
                            }


                            playButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // One button toggles playback by asking the player whether it
                                    // is playing; the completion listener above resets the icon
                                    // when the track ends.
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

                        // Attached only after the fetch, so sharing has the loaded image and the
                        // post text to draw.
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

        /* Dialog */
        setupDeleteDialog();
        setupFlagDialog();

        commentDialog = new MaterialDialog.Builder(this)
                .title("評論")
                .titleColor(getResources().getColor(R.color.atlas_text_black))
                .contentColor(getResources().getColor(R.color.atlas_text_black))
                .customView(R.layout.commentbox, true)
                .positiveText("確定")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // Text that is empty after trimming is rejected with a toast and nothing
                        // is saved. The saved message is the untrimmed input.
                        if (commentInput.getText().toString().trim().equals("")) {
                            Toast.makeText(getBaseContext(),"請輸入文字",Toast.LENGTH_LONG).show();
                        } else {
                            // secretId is stored as a plain string because CommentAdapter queries
                            // on it. secret keeps a pointer to the row, owner is the post author
                            // and user is the commenter.
                            final ParseObject commentObject = new ParseObject("Comment");
                            commentObject.put("message", commentInput.getText().toString());
                            commentObject.put("owner", secretOwner);
                            commentObject.put("secret", secretObject);
                            commentObject.put("secretId", ObjectID);
                            commentObject.put("user", ParseUser.getCurrentUser());

                            commentObject.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if (e == null) {
                                        // increment is applied by the server, so two commenters at
                                        // once both count; the save is not awaited.
                                        secretObject.increment("comments");
                                        secretObject.saveInBackground();

                                        HashMap<String, Object> params = new HashMap<String, Object>();
                                        params.put("secretId", ObjectID);
                                        params.put("userId", ParseUser.getCurrentUser().getObjectId());

                                        // On success only the list reloads. On failure the
                                        // activity restarts itself with the same intent and no
                                        // animation, which reloads the post, the user state and
                                        // the comments.
                                        ParseCloud.callFunctionInBackground("CommentSaved", params, new FunctionCallback<String>() {
                                            @Override
                                            public void done(String ratings, ParseException e) {
                                                if (e == null) {

                                                    commentAdapter.loadObjects();
                                                } else {
                                                    Log.d(TAG, "error in gggggg : " + e);
                                                    Intent i = getIntent();
                                                    i.putExtra("ObjectID", ObjectID);
                                                    i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                                    startActivity(i);
                                                    ShowSecretActivity.this.finish();
                                                }
                                            }
                                        });
                                    } else {
                                        Log.d(TAG, "The user cannot save comment");
                                        return;
                                    }
                                }
                            });
                            // Closes the dialog as soon as the save starts, without waiting for
                            // its result.
                            dialog.dismiss();
                        }
                    }
                })
                .negativeText("取消")
                .build();
        commentInput = (EditText) commentDialog.getCustomView().findViewById(R.id.editText4);

        // Built last in onCreate; the listView shows the header and these comment rows.
        commentAdapter = new CommentAdapter(getBaseContext());
        listView.setAdapter(commentAdapter);

    }

    /**
     * Holds a comment row's views. getItemView stores it with setTag, but builds a fresh holder
     * and row on every call rather than reading one back.
     */
    static class ViewHolderItem {
        TextView commentMessage;
        ImageView commentimageView;
        ImageView chatImageView;
        ImageView heartImage;
        TextView likeTextView;
        TextView relativeTime;
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_show_secret, menu);

        // The delete item appears only when the launcher passed "mypost" set to true.
        if(getIntent().hasExtra("mypost") && getIntent().getExtras().getBoolean("mypost")) {
            // if secret is mine , show delete Post
            menu.findItem(R.id.action_delete).setVisible(true);
        }

        if (ParseUser.getCurrentUser() != null){
            if (ParseUser.getCurrentUser().getObjectId() .equals("KMRRf6lgXA")) {

                // this account may delete any post
                menu.findItem(R.id.action_delete).setVisible(true);

            }
        }
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Comment, delete and flag go through the same methods as the header icons; other items
        // fall through to the default handling.
        int id = item.getItemId();

        if (id == R.id.action_comment) {
            addComment();
            return true;
        }

        if (id == R.id.action_delete) {
            deletePost();
            return true;
        }
        if (id == R.id.action_flag) {
            flagPost();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onDestroy(){
        super.onDestroy();

        // The player exists only when the post had an audio URL.
        if (player != null) {
            player.release();
        }
    }


    /**
     * colorIndex 0 gives white text with a black shadow; any other value gives black text with a
     * white shadow. This keeps the text readable on either background, with shadow radius 1.6 and
     * offset 1.5 by 1.3.
     */
    void changeFont() {
        if (colorIndex == 0) {
            secretText.setTextColor(Color.WHITE);
            tv_like.setTextColor(Color.WHITE);
            tv_hate.setTextColor(Color.WHITE);
            secretText.setShadowLayer(1.6f, 1.5f, 1.3f, Color.BLACK);
        } else {
            secretText.setTextColor(Color.BLACK);
            tv_like.setTextColor(Color.BLACK);
            tv_hate.setTextColor(Color.BLACK);
            secretText.setShadowLayer(1.6f, 1.5f, 1.3f, Color.WHITE);
        }
    }

    /**
     * Returns a value from 1 to max, for example 1 to 50 for max 50. The seed is the current time,
     * so two calls within the same millisecond return the same number. A max of zero or less makes
     * nextInt throw IllegalArgumentException.
     */
    public int randomNumber(int max)
    {
        Random ran_gen = new Random(System.currentTimeMillis());//set the seed  dependent on time
        return ran_gen.nextInt(max) + 1;
    }



    /**
     * Runs the SecretLiked cloud function for this post and user. Only after it succeeds does
     * addToLikeArrayQuery record the like on the user and bump the counter. On failure the button
     * is re-enabled and nothing changes. The caller has already checked that a user is signed in.
     */
    void performlike(){
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("secretId", ObjectID);
        params.put("userId", ParseUser.getCurrentUser().getObjectId());

        ParseCloud.callFunctionInBackground("SecretLiked", params, new FunctionCallback<String>() {
            @Override
            public void done(String ratings, ParseException e) {
                if (e == null) {
                    Log.d("G9G", "ratings error :" + ratings);

                    addToLikeArrayQuery();
                } else {
                    Log.d("G9G", "performlike error :" + e);
                    rl_like.setEnabled(true);

                }
            }
        });
    }

    /**
     * Reverse of performlike: SecretDisliked, then removeFromLikeArrayQuery. A failure re-enables
     * the like button.
     */
    void performdislike(){
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("secretId", ObjectID);
        params.put("userId", ParseUser.getCurrentUser().getObjectId());

        ParseCloud.callFunctionInBackground("SecretDisliked", params, new FunctionCallback<String>() {
            @Override
            public void done(String ratings, ParseException e) {
                if (e == null) {
                    removeFromLikeArrayQuery();
                } else {
                    Log.d(TAG, "performdislike error :" + e);
                    rl_like.setEnabled(true);
                }
            }
        });
    }

    /**
     * Runs the PostHates cloud function, then addToHateArrayQuery records the hate and bumps the
     * counter. A failure re-enables the dislike button.
     */
    void performhate(){
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("secretId", ObjectID);
        params.put("userId", ParseUser.getCurrentUser().getObjectId());

        ParseCloud.callFunctionInBackground("PostHates", params, new FunctionCallback<String>() {
            @Override
            public void done(String ratings, ParseException e) {
                if (e == null) {
                    Log.d("G9G", "call hate :" );

                    addToHateArrayQuery();
                } else {
                    Log.d("G9G", "call hate error:" + e);

                    Log.d(TAG, "performhate error :" + e);
                    rl_hate.setEnabled(true);
                }
            }
        });
    }

    /**
     * Runs PostUnhates, then removeFromHateArrayQuery undoes the hate. A failure re-enables the
     * dislike button.
     */
    void performunhate(){
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("secretId", ObjectID);
        params.put("userId", ParseUser.getCurrentUser().getObjectId());

        ParseCloud.callFunctionInBackground("PostUnhates", params, new FunctionCallback<String>() {
            @Override
            public void done(String ratings, ParseException e) {
                if (e == null) {
                    removeFromHateArrayQuery();
                } else {

                    Log.d(TAG, "performunhate error :" + e);
                    rl_hate.setEnabled(true);
                }
            }
        });
    }

    /**
     * Runs FollowPost, then adds the user to the Subscribe row; a failure is only logged and the
     * label stays unchanged.
     */
    void performfollow(){
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("secretId", ObjectID);
        params.put("userId", ParseUser.getCurrentUser().getObjectId());

        ParseCloud.callFunctionInBackground("FollowPost", params, new FunctionCallback<String>() {
            @Override
            public void done(String ratings, ParseException e) {
                if (e == null) {
                    addUserSubscribeQuery();
                } else {
                    Log.d("G9G", "performfollow error :" + e);

                }
            }
        });
    }

    /**
     * Runs UnfollowPost, then removes the user from the Subscribe row; a failure is only logged.
     */
    void performunfollow(){
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("secretId", ObjectID);
        params.put("userId", ParseUser.getCurrentUser().getObjectId());

        ParseCloud.callFunctionInBackground("UnfollowPost", params, new FunctionCallback<String>() {
            @Override
            public void done(String ratings, ParseException e) {
                if (e == null) {
                    removeUserSubscribeQuery();
                } else {

                    Log.d(TAG, "performunfollow error :" + e);
                }
            }
        });
    }

    /**
     * Signed-out users are sent to SplashActivity instead of seeing the comment box.
     */
    void addComment() {
        if (ParseUser.getCurrentUser() != null) {
            commentDialog.show();
        }else {
            Intent i = new Intent(this,SplashActivity.class);
            startActivity(i);
        }
    }

    /**
     * Only opens the confirm dialog; the deletion itself happens on its positive button.
     */
    void deletePost() {
        deleteDialog.show();
    }

    void flagPost() {
        if (ParseUser.getCurrentUser() != null) {
            flagDialog.show();
        }else {
            Intent i = new Intent(this,SplashActivity.class);
            startActivity(i);
        }
    }

    //MaterialDialog
    void setupDeleteDialog() {
        // Deletion is soft: the Secret is saved with hidden set to true rather than removed. On
        // success a toast shows and the activity closes. On failure a generic error toast shows
        // and the screen stays.
        deleteDialog = new MaterialDialog.Builder(this)
                .title("刪除帖子")
                .titleColor(getResources().getColor(R.color.atlas_text_black))
                .contentColor(getResources().getColor(R.color.atlas_text_black))
                .content("真的要刪除？刪除後無法復原")
                .positiveText("確定")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        secretObject.put("hidden", true);
                        secretObject.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e != null) {
                                    Toast.makeText(getBaseContext(), R.string.register_error_msg_unknown_reason, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                Toast.makeText(getBaseContext(), "已刪除帖子", Toast.LENGTH_SHORT).show();
                                ShowSecretActivity.this.finish();
                            }
                        });
                    }
                })
                .negativeText("取消")
                .build();
    }

    void setupFlagDialog() {
        // Options come from R.array.flag_items. Picking one saves a Flag row with the post id, its
        // text and the chosen label. The confirmation toast shows whatever the save result,
        // because the callback does not check e.
        flagDialog = new MaterialDialog.Builder(this)
                .title("舉報")
                .items(R.array.flag_items)
                .titleColor(getResources().getColor(R.color.atlas_text_black))
                .contentColor(getResources().getColor(R.color.atlas_text_black))
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        flagText = text;
                        ParseObject parseObject = new ParseObject("Flag");
                        parseObject.put("secretId", ObjectID);
                        parseObject.put("secretText", secret);
                        parseObject.put("type", flagText);
                        parseObject.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                Toast.makeText(getBaseContext(), "已舉報為" + flagText, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                })
                .negativeText("取消")
                .build();
    }

    /**
     * Starts loading into imageView. The sub menu becomes visible only once the image has loaded,
     * so a failed load keeps it hidden.
     */
    void downloadImage(String url) {
        if (url != null) {
            ImageLoader.getInstance().displayImage(url, imageView, options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    rl_sub_menu.setVisibility(View.VISIBLE);
                }
            });
        }
    }


    /**
     * Lists this post's Comment rows, oldest first, at most 200. The factory reads ObjectID when
     * each query is built, so loadObjects after the Secret arrives uses the right id.
     */
    public class CommentAdapter extends ParseQueryAdapter<ParseObject> {
        public CommentAdapter(Context context) {
            super(context, new QueryFactory<ParseObject>() {
                @Override
                public ParseQuery create() {
                    ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Comment");
                    query.whereEqualTo("secretId", ObjectID);

                    query.orderByAscending("createdAt");
                    query.setLimit(200);
                    Log.d("G9G","hihihihihi : "+ObjectID);
                    return query;
                }
            });
        }

        @Override
        public View getItemView(final ParseObject object, View view, ViewGroup parent) {
            // The parent's result is discarded and a new row is inflated each call, so the
            // recycled view passed in is never reused.
            super.getItemView(object, view, parent);

            final View comment = getLayoutInflater().inflate(R.layout.comment_list, parent, false);

            ViewHolderItem viewHolder = new ViewHolderItem();


            viewHolder.commentimageView = (ImageView) comment.findViewById(R.id.imageView3);
            viewHolder.chatImageView = (ImageView) comment.findViewById(R.id.imageView9);
            viewHolder.commentMessage = (TextView) comment.findViewById(R.id.textView2);
            viewHolder.likeTextView = (TextView) comment.findViewById(R.id.textView4);
            viewHolder.relativeTime = (TextView) comment.findViewById(R.id.textView3);
            viewHolder.heartImage = (ImageView) comment.findViewById(R.id.imageView4);

            comment.setTag(viewHolder);

            // The chat icon is hidden and unclickable on the current user's own comments. Finding
            // any such row also marks that the user has commented on this post.
            if (ParseUser.getCurrentUser() != null) {
                Log.d("G9G","ggggggggggggg error :" + object.getParseUser("user").getObjectId() +" / "+  ParseUser.getCurrentUser().getObjectId());
                if (object.getParseUser("user").getObjectId().equals(ParseUser.getCurrentUser().getObjectId())) {
                    viewHolder.chatImageView.setVisibility(View.INVISIBLE);
                    viewHolder.chatImageView.setClickable(false);
                    commented = true;
                    Log.d("G9G","commented 123 :");

                } else {
                    viewHolder.chatImageView.setVisibility(View.VISIBLE);
                    viewHolder.chatImageView.setClickable(true);
                    Log.d("G9G","commented 456 :");

                }
            }


                // pick one of 50 avatar drawables from the commenter's id
                int hashCode = object.getParseUser("user").getObjectId().hashCode();
                int commentPeople = 50;
                int iconIndex = hashCode % commentPeople;
                // Java's % keeps the sign of hashCode, so the second step maps negatives into 0 to
                // 49. A hash of -7 gives -7, then (-7 + 50) % 50 = 43; a hash of 123 gives 23,
                // then 73 % 50 = 23. The same user always gets the same avatar.
                iconIndex = (iconIndex + commentPeople) % commentPeople;

                // The drawable is found by name at runtime, so resources user_icon0 to user_icon49
                // are expected.
                int resID = getResources().getIdentifier("user_icon" + iconIndex, "drawable", getPackageName());
                viewHolder.commentimageView.setImageResource(resID);

                // Fetches the commenter's user row. If the current user has commented on this
                // post, it saves a Contacts row with that user's id and name; otherwise it shows a
                // toast asking them to comment first. Signed-out users go to SplashActivity.
                viewHolder.chatImageView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (ParseUser.getCurrentUser() != null) {

                            object.getParseUser("user").fetchInBackground(new GetCallback<ParseUser>() {
                                public void done(ParseUser commentUser, ParseException e) {
                                    if (e != null) {
                                        e.printStackTrace();
                                        return;
                                    }
                                    String uid = commentUser.getObjectId();
                                    String username = commentUser.getUsername();
                                    if(commented){
                                        ParseObject parseObject = new ParseObject("Contacts");
                                        parseObject.put("userID",uid);
                                        parseObject.put("username",username);
                                        parseObject.saveInBackground();
                                        Log.d("G9G","commented ttt :" + commented);
                                    }else{
                                        Toast.makeText(getApplicationContext(), "Please comment first", Toast.LENGTH_LONG).show();
                                        Log.d("G9G","commented fffff :" + commented);
                                    }
                                }
                            });
                        } else {
                            Intent i = new Intent(ShowSecretActivity.this, SplashActivity.class);
                            startActivity(i);
                        }
                    }
                });




        String commentMessage = object.getString("message");


        // The comment's like count, shown with a small heart drawable to the right of the number.
        final int likes = object.getInt("likes");

            // Caps the message width at the screen width minus 200 pixels, leaving room for the
            // avatar and icons.
            viewHolder.commentMessage.setMaxWidth(getContext().getResources().getDisplayMetrics().widthPixels - 200);

            viewHolder.commentMessage.setText(commentMessage);

            Date now = new Date();
        // Minute resolution, so a comment made 5 minutes ago reads as "5 minutes ago" and anything
        // under a minute as "0 minutes ago".
        CharSequence time = DateUtils.getRelativeTimeSpanString(object.getCreatedAt().getTime(), now.getTime(),
                DateUtils.MINUTE_IN_MILLIS);

            viewHolder.likeTextView.setText(likes + " ");
            viewHolder.likeTextView.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.heart_icon_small, 0);
            viewHolder.relativeTime.setText(time);

        comment.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

        comment.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

             return false;
            }

        });

            // The heart is interactive only for signed-in users. Its red or black icon is set only
            // when the comment has a "likesUsers" list; otherwise the layout's default stays.
            if (ParseUser.getCurrentUser() != null) {


                if (object.has("likesUsers")) {

                    Log.d("G9G", "123123:" + object.getList("likesUsers") + " / " + ParseUser.getCurrentUser().getObjectId());
                    if (object.getList("likesUsers").contains(ParseUser.getCurrentUser().getObjectId())) {
                        viewHolder.heartImage.setImageResource(R.drawable.heart_icon_comment_red);

                        Log.d("G9G", "red");

                    } else {
                        viewHolder.heartImage.setImageResource(R.drawable.heart_icon_comment_black);
                        Log.d("G9G", "rblacked");

                    }
                }

                viewHolder.heartImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.d("G9G", " ononononono  ok:" + object.has("likesUsers") + " id : " + object.getParseUser("user").getObjectId());

                        // Three cases: the list exists without the user, so the comment is liked;
                        // the list contains the user, so it is un-liked; there is no list yet, so
                        // it is liked unless the comment is the user's own. Every success reloads
                        // the whole list to show the new count.
                        if (object.has("likesUsers")) {

                            if (!object.getList("likesUsers").contains(ParseUser.getCurrentUser().getObjectId())) {


                                Log.d("G9G", " ififififif  ok:");

                                HashMap<String, Object> params = new HashMap<String, Object>();
                                params.put("commentId", object.getObjectId());
                                params.put("likeUserId", ParseUser.getCurrentUser().getObjectId());
                                ParseCloud.callFunctionInBackground("CommentLiked", params, new FunctionCallback<String>() {
                                    @Override
                                    public void done(String likes, ParseException e) {
                                        if (e == null) {

                                            commentAdapter.loadObjects();
                                            Log.d("G9G", " ifififififififi123123123123  ok:" + object);
                                        }
                                    }
                                });

                            } else {
                                HashMap<String, Object> params = new HashMap<String, Object>();
                                params.put("commentId", object.getObjectId());
                                params.put("likeUserId", ParseUser.getCurrentUser().getObjectId());
                                ParseCloud.callFunctionInBackground("CommentDisliked", params, new FunctionCallback<String>() {
                                    @Override
                                    public void done(String ratings, ParseException e) {
                                        if (e == null) {

                                            commentAdapter.loadObjects();
                                            Log.d("G9G", " elselseleslei123123123123  ok:" + object.getList("likesUsers"));
                                        } else {
                                            Log.d("G9G", " ererer  lllllllllllllll  er:");
                                        }
                                    }
                                });

                            }

                        } else {
                            // Own-comment likes are blocked only on this path, where the comment
                            // has no "likesUsers" list yet.
                            if (!ParseUser.getCurrentUser().getObjectId().equals(object.getParseUser("user").getObjectId())) {

                                HashMap<String, Object> params = new HashMap<String, Object>();
                                params.put("commentId", object.getObjectId());
                                params.put("likeUserId", ParseUser.getCurrentUser().getObjectId());
                                ParseCloud.callFunctionInBackground("CommentLiked", params, new FunctionCallback<String>() {
                                    @Override
                                    public void done(String likes, ParseException e) {
                                        if (e == null) {

                                            commentAdapter.loadObjects();
                                            Log.d("G9G", " else if   ok:");
                                        } else {
                                            Log.e("commentlike", "error in like");
                                        }
                                    }
                                });
                            }
                        }

                    }

                });


            }
            return (comment);
        }
    }

    /**
     * AsyncTask instances run only once, so each share creates a new task.
     */
    public void share(){
        YourAsyncTask yourAsyncTask = new YourAsyncTask();
        yourAsyncTask.execute();

    }

    /**
     * Returns null unless the view holds a BitmapDrawable. Otherwise it draws the post text onto
     * the image and writes it as a PNG named with the current milliseconds into the public
     * Downloads folder. An IOException is printed and null is returned. PNG is lossless, so the
     * quality value 80 has no effect.
     */
    public Uri getLocalBitmapUri(ImageView imageView) {
        // Extract Bitmap from ImageView drawable
        Drawable drawable = imageView.getDrawable();
        Bitmap bmp = null;
        Uri uri = null;

        if (drawable instanceof BitmapDrawable){

            bmp = drawTextToBitmap(this, ((BitmapDrawable) imageView.getDrawable()).getBitmap(), secretText.getText().toString());

            try {

                File file =  new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS), "share_image_" + System.currentTimeMillis() + ".png");
                // Creates the Downloads folder if it is missing, so the stream can open.
                file.getParentFile().mkdirs();
                FileOutputStream out = new FileOutputStream(file);
                bmp.compress(Bitmap.CompressFormat.PNG, 80, out);
                out.close();
                uri = Uri.fromFile(file);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return uri;
    }

    public Bitmap drawTextToBitmap(Context gContext,

                                   Bitmap bitmap,
                                   String gText) {
        // bitmap.copy returns a new mutable bitmap, so the image on screen is left unchanged. A
        // TextView sized to the whole canvas, with centered text at size 10, is laid out and its
        // drawing cache is painted at the top-left corner.
        Resources resources = gContext.getResources();
        float scale = resources.getDisplayMetrics().density;


        android.graphics.Bitmap.Config bitmapConfig =
                bitmap.getConfig();
        // set default bitmap config if none
        if(bitmapConfig == null) {
            bitmapConfig = android.graphics.Bitmap.Config.ARGB_8888;
        }
        // resource bitmaps are imutable,
        // so we need to convert it to mutable one
        bitmap = bitmap.copy(bitmapConfig, true);

        Canvas canvas = new Canvas(bitmap);
        TextView tv = new TextView(gContext);
        tv.setText(gText);

        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(10);
        tv.layout(0, 0, canvas.getWidth(), canvas.getHeight());

        tv.setDrawingCacheEnabled(true);
        canvas.drawBitmap(tv.getDrawingCache(), 0, 0, null);

        return bitmap;
    }


    /**
     * Shows a progress dialog and writes the share image in onPreExecute, which runs on the UI
     * thread. It opens the share chooser in doInBackground and closes the dialog in onPostExecute.
     */
    private class YourAsyncTask extends AsyncTask<Void, Void, Void> {

        ProgressDialog dialog = new android.app.ProgressDialog(ShowSecretActivity.this,ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
        Uri bmpUri;

        @Override
        protected void onPreExecute() {
            dialog.setMessage("Loading...");
            dialog.show();
            // The picture is read from the views and drawn here, on the UI thread.
            bmpUri = getLocalBitmapUri(imageView);

            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            android.content.Intent shareIntent = new android.content.Intent();
            shareIntent.setAction(android.content.Intent.ACTION_SEND);
            // bmpUri is null when no bitmap could be written, and the intent then carries only the
            // text.
            shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, bmpUri);
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, "講呢D － http://bnc.lt/bravira");
            // A wildcard type lets any app that accepts ACTION_SEND appear in the chooser.
            shareIntent.setType("*/*");

            startActivity(android.content.Intent.createChooser(shareIntent, "Share to"));
            return null;
        }

        @Override
        protected void onPostExecute(final Void unused) {
            // close the progress dialog
            if(dialog != null && dialog.isShowing())
            {
                dialog.dismiss();
            }

        }
    }

    /**
     * Re-reads the current user's row, takes its "likes" array (or keeps the local list when the
     * server has none), appends this post's id and saves through the current user. Only after the
     * save succeeds are islike, the counter and the icon changed; for example, 4 likes shows 5.
     * The button is re-enabled on every path.
     */
    public void addToLikeArrayQuery() {
        ParseQuery<ParseUser> query2 = ParseUser.getQuery();
        query2.whereEqualTo("objectId", ParseUser.getCurrentUser().getObjectId());
        query2.findInBackground(new FindCallback<ParseUser>() {
            public void done(List<ParseUser> list, ParseException e) {
                if (e == null && list.size() > 0) {
                    ParseObject userRow = list.get(0);
                    if (userRow.getList("likes") != null) {
                        postLikedArr = userRow.getList("likes");
                    } else if (postLikedArr == null) {
                        postLikedArr = new ArrayList<>();
                    }
                    postLikedArr.add(ObjectID);
                    ParseUser.getCurrentUser().put("likes", postLikedArr);
                    ParseUser.getCurrentUser().saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                islike = true;
                                likes++;
                                tv_like.setText(likes+"");
                                iv_like.setImageResource(R.drawable.btn_like_selected);

                            } else {
                                Log.d(TAG, "addToLikeArrayQuery error :" + e);

                            }

                            rl_like.setEnabled(true);

                        }


                    });
                    // Returns so the re-enable below runs only when no save was started; the save
                    // callback re-enables the button itself.
                    return;

                }
                // Nothing was saved, so the button is usable again at once.
                rl_like.setEnabled(true);
            }
        });
    }

    /**
     * Saves only when the user's "likes" array contains this post's id; List.remove(Object) drops
     * its first occurrence. After a successful save the counter goes down by one, for example from
     * 5 to 4, and the icon switches back. With no array or no match, nothing is saved and the
     * button is simply re-enabled.
     */
    public void removeFromLikeArrayQuery() {

        ParseQuery<ParseUser> query2 = ParseUser.getQuery();
        query2.whereEqualTo("objectId", ParseUser.getCurrentUser().getObjectId());
        query2.findInBackground(new FindCallback<ParseUser>() {
            public void done(List<ParseUser> list, ParseException e) {
                if (e == null && list.size() > 0) {
                    ParseObject userRow = list.get(0);
                    if (userRow.getList("likes") != null) {
                        postLikedArr = userRow.getList("likes");

                    }else{
                        postLikedArr = null;
                    }

                    if (postLikedArr != null && postLikedArr.contains(ObjectID)) {
                        postLikedArr.remove(ObjectID);
                        ParseUser.getCurrentUser().put("likes", postLikedArr);
                        ParseUser.getCurrentUser().saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e == null) {
                                    likes--;
                                    islike = false;
                                    tv_like.setText(likes+"");
                                    iv_like.setImageResource(R.drawable.btn_like_unselected);

                                }else{
                                    Log.d(TAG, "removeFromLikeArrayQuery error :" + e);
                                }

                                rl_like.setEnabled(true);

                            }
                        });
                        return;
                    }
                }
                // Nothing was saved, so the button is usable again at once.
                rl_like.setEnabled(true);
            }

        });
    }

    /**
     * Same flow as addToLikeArrayQuery on the "hates" array. Only a successful save sets isHate
     * and the selected icon and raises hates by one.
     */
    public void addToHateArrayQuery() {
        ParseQuery<ParseUser> query2 = ParseUser.getQuery();
        query2.whereEqualTo("objectId", ParseUser.getCurrentUser().getObjectId());
        query2.findInBackground(new FindCallback<ParseUser>() {
            public void done(List<ParseUser> list, ParseException e) {
                if (e == null) {
                    Log.d("G9G", "call hate hate list size :" + list.size() );

                    if ( list.size() > 0) {
                        ParseObject userRow = list.get(0);
                        if (userRow.getList("hates") != null) {
                            postHatedArr = userRow.getList("hates");
                        } else if (postHatedArr == null) {
                            postHatedArr = new ArrayList<>();
                        }
                        postHatedArr.add(ObjectID);
                        ParseUser.getCurrentUser().put("hates", postHatedArr);
                        ParseUser.getCurrentUser().saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e == null) {
                                    Log.d("G9G", " hate  ok:");
                                    hates++;
                                    isHate = true;
                                    tv_hate.setText(hates+"");
                                    iv_hate.setImageResource(R.drawable.btn_dislike_selected);

                                } else {

                                    Log.d(TAG, "addToHateArrayQuery error :" + e);
                                    Log.d("G9G", " hate  ok e :" + e);
                                }
                                rl_hate.setEnabled(true);

                            }


                        });
                        return;

                    }
                }
                // Nothing was saved, so the button is usable again at once.
                rl_hate.setEnabled(true);
            }
        });
    }

    /**
     * Mirrors removeFromLikeArrayQuery on the "hates" array. A save happens only when this post's
     * id is present, and a successful one lowers hates by one.
     */
    public void removeFromHateArrayQuery() {

        ParseQuery<ParseUser> query2 = ParseUser.getQuery();
        query2.whereEqualTo("objectId", ParseUser.getCurrentUser().getObjectId());
        query2.findInBackground(new FindCallback<ParseUser>() {
            public void done(List<ParseUser> list, ParseException e) {
                if (e == null && list.size() > 0) {
                    ParseObject userRow = list.get(0);
                    if (userRow.getList("hates") != null) {
                        postHatedArr = userRow.getList("hates");

                    }else{
                        postHatedArr = null;
                    }

                    if (postHatedArr != null && postHatedArr.contains(ObjectID)) {
                        postHatedArr.remove(ObjectID);
                        ParseUser.getCurrentUser().put("hates", postHatedArr);
                        ParseUser.getCurrentUser().saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e == null) {
                                    Log.d("G9G", " hate  :" );

                                    hates--;
                                    isHate = false;
                                    tv_hate.setText(hates+"");
                                    iv_hate.setImageResource(R.drawable.btn_dislike_unselected);

                                }else{
                                    Log.d("G9G", " hate eee  :" + e);
                                    Log.d(TAG, "removeFromHateArrayQuery error :" + e);
                                }
                                rl_hate.setEnabled(true);
                            }
                        });
                        return;

                    }
                }
                // Nothing was saved, so the button is usable again at once.
                rl_hate.setEnabled(true);
            }

        });
    }


    /**
     * Expects at most one Subscribe row per secret and uses the first row found. If that row has a
     * subscribers list, the user id is appended and saved. If the row has no list, nothing is
     * saved and the label stays unchanged. If no row exists, a new one is created from
     * userSubscriberArr plus the id. Only a successful save marks the post as followed.
     */
    public void addUserSubscribeQuery() {
        ParseQuery subscribe_query = ParseQuery.getQuery("Subscribe");
        subscribe_query.whereEqualTo("secretId", ObjectID);
        subscribe_query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {
                if (e == null) {

                    if (list.size() > 0) {
                        // add to the existing object
                        final ParseObject subscribe = list.get(0);
                        if (subscribe.getList("subscribers") != null) {
                            userSubscriberArr = subscribe.getList("subscribers");

                            // Appends without checking for the id, so a row can hold the same user
                            // more than once if follow runs again.
                            userSubscriberArr.add(ParseUser.getCurrentUser().getObjectId());
                            subscribe.put("subscribers", userSubscriberArr);
                            subscribe.put("secretId", ObjectID);
                            subscribe.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if (e == null) {
                                        isFollowed = true;
                                        tv_follow.setBackgroundResource(R.drawable.tv_rounded_corner_pressed);
                                        tv_follow.setText("Followed");

                                        Log.d(TAG, "addUserSubscribeQuery subscribeObject success size > 0");
                                    } else {
                                        Log.d(TAG, "addUserSubscribeQuery subscribeObject error size > 0:" + e);
                                    }


                                }
                            });
                        }

                    } else {

                        // userSubscriberArr is normally still the empty list from onCreate here,
                        // so the new row usually starts with just this user.
                        userSubscriberArr.add(ParseUser.getCurrentUser().getObjectId());
                        final ParseObject subscribeObject = new ParseObject("Subscribe");
                        subscribeObject.put("subscribers", userSubscriberArr);
                        subscribeObject.put("secretId", ObjectID);
                        subscribeObject.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e == null) {
                                    isFollowed = true;
                                    tv_follow.setBackgroundResource(R.drawable.tv_rounded_corner_pressed);
                                    tv_follow.setText("Followed");

                                    Log.d(TAG, "addUserSubscribeQuery subscribeObject success");
                                } else {
                                    Log.d(TAG, "addUserSubscribeQuery subscribeObject error :" + e);

                                }


                            }
                        });

                    }

                } else {
                    Log.d(TAG, "addUserSubscribeQuery error: " + e.getMessage());
                }
            }

        });
    }

    /**
     * Mirror of addUserSubscribeQuery. It removes the user id from the first Subscribe row's list
     * and saves; with no row, it creates one from the local list after the removal. A successful
     * save shows "+ Follow" again.
     */
    public void removeUserSubscribeQuery() {
        ParseQuery subscribe_query = ParseQuery.getQuery("Subscribe");
        subscribe_query.whereEqualTo("secretId", ObjectID);
        subscribe_query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {
                if (e == null) {

                    if (list.size() > 0) {
                        final ParseObject subscribe = list.get(0);
                        if (subscribe.getList("subscribers") != null) {
                            userSubscriberArr = subscribe.getList("subscribers");

                            // Removes one occurrence of the id; if it was absent the list is saved
                            // unchanged and the label still switches to unfollowed.
                            userSubscriberArr.remove(ParseUser.getCurrentUser().getObjectId());

                            subscribe.put("subscribers", userSubscriberArr);
                            subscribe.put("secretId", ObjectID);

                            subscribe.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if (e == null) {
                                        isFollowed = false;
                                        tv_follow.setBackgroundResource(R.drawable.tv_rounded_corner);
                                        tv_follow.setText("+ Follow");

                                        Log.d(TAG, "removeUserSubscribeQuery subscribeObject success size > 0");
                                    } else {
                                        Log.d(TAG, "removeUserSubscribeQuery subscribeObject error size > 0:" + e);
                                    }


                                }
                            });
                        }

                    } else {

                        userSubscriberArr.remove(ParseUser.getCurrentUser().getObjectId());
                        final ParseObject subscribeObject = new ParseObject("Subscribe");
                        subscribeObject.put("subscribers", userSubscriberArr);
                        subscribeObject.put("secretId", ObjectID);
                        subscribeObject.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e == null) {
                                    isFollowed = false;
                                    tv_follow.setBackgroundResource(R.drawable.tv_rounded_corner);
                                    tv_follow.setText("+ Follow");

                                    Log.d(TAG, "removeUserSubscribeQuery subscribeObject success");
                                } else {
                                    Log.d(TAG, "removeUserSubscribeQuery subscribeObject error :" + e);

                                }


                            }
                        });

                    }

                } else {
                    Log.d(TAG, "removeUserSubscribeQuery error: " + e.getMessage());
                }
            }

        });
    }


}
