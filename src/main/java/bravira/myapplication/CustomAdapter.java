/*
 * Builds card rows for a list of posts, each showing the post's text, picture, relative creation
 * time and comment, like and dislike counts, and lets the logged-in user toggle a like or a
 * dislike or share the post. Each toggle is a chain of background callbacks: a query checks
 * whether the user's "likes" or "hates" array holds the post's id, a cloud function is called, the
 * user's row is re-read, the array is edited and saved, and only then are the count, the icon and
 * the button's enabled state updated. The flags islike and isHate, the counts likes and hates and
 * the lists postLikedArr and postHatedArr are fields shared by every row, overwritten by whichever
 * callback runs last. Sharing downloads the post's image on a background task, draws the text over
 * it, writes a PNG to the public Downloads folder and opens a share chooser. The constructor sets
 * up the process-wide ImageLoader singleton only if no earlier caller has.
 */
package bravira.myapplication;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import bravira.myapplication.custom.ParseQueryAdapter;

/**
 * getItemView overrides the base adapter's row builder; every other method is a step of the like,
 * dislike or share actions started from a row's buttons.
 */
public class CustomAdapter extends ParseQueryAdapter<ParseObject> {

    /**
     * Used for the image loader configuration, the progress dialog, the TextView drawn onto shared
     * images and starting the share chooser.
     */
    Context mContext;
    /**
     * Working copy of the user's "likes" array, replaced by the list read from the server before
     * each edit and then saved back whole.
     */
    List<Object> postLikedArr =new ArrayList<>();
    List<Object> postHatedArr =new ArrayList<>();
    /**
     * Set by both the icon check queries and the toggles, for whatever post answered last, so they
     * never describe one row for long.
     */
    boolean islike,isHate;
    /**
     * Last count a toggle computed; the value shown is always derived from the post object itself,
     * not from these fields.
     */
    int likes,hates;

    DisplayImageOptions options;
    ImageLoaderConfiguration config;

    public CustomAdapter(Context context,
                         QueryFactory<ParseObject> queryFactory) {
        super(context, queryFactory);
        mContext = context;

        // Create default options which will be used for every
        //  displayImage(...) call if no options will be passed to this method
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(null) // resource or drawable
                .showStubImage(R.drawable.ic_empty) // resource or drawable
                .showImageOnFail(R.drawable.ic_error) // resource or drawable
                .cacheInMemory(true)
                .cacheOnDisk(true)

                .build();

        // LIFO serves the most recently requested images first, which while scrolling are the rows
        // now on screen; thread priority is lowered so decoding competes less with the UI thread,
        // and disk cache files are named by an MD5 of the URL.
        config =new ImageLoaderConfiguration.Builder(mContext)
                .threadPriority(Thread.NORM_PRIORITY - 2)

                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .writeDebugLogs() // Remove for release app
                .defaultDisplayImageOptions(options)
                .build();

        // ImageLoader is a singleton, so only the first adapter's configuration takes effect;
        // later adapters build a config that is then unused.
        if(!ImageLoader.getInstance().isInited())
            ImageLoader.getInstance().init(config);

    }

    @Override
    public View getItemView(final ParseObject object, View v, ViewGroup parent) {
        // A fresh holder is made on every call but is discarded for a recycled view, whose tagged
        // holder replaces it.
        ViewHolder holder = new ViewHolder();
        // No recycled view: inflate the card and look up its child views once, storing them in the
        // view's tag for later binds.
        if (v == null) {

            v = View.inflate(getContext(), R.layout.list_card, null);
            holder.card = (CardView)v.findViewById(R.id.carditemx);
            holder.secretImage = (ImageView) v.findViewById(R.id.imageView5);
            holder.secretText = (TextView) v.findViewById(R.id.textView7);
            holder.tv_comment = (TextView) v.findViewById(R.id.tv_comment);
            holder.tv_like = (TextView) v.findViewById(R.id.tv_like);
            holder.tv_dislike = (TextView) v.findViewById(R.id.tv_dislike);
            holder.iv_share = (ImageView) v.findViewById(R.id.iv_share);
            holder.iv_like = (ImageView) v.findViewById(R.id.iv_like);
            holder.iv_dislike = (ImageView) v.findViewById(R.id.iv_dislike);
            holder.tv_timeEdited = (TextView) v.findViewById(R.id.timeEdited);

            v.setTag(holder);

        } else {
            // The reused holder's post field is overwritten just below, which is what makes
            // replies for its former post get dropped.
            holder = (ViewHolder) v.getTag();
        }

        // Starts two background queries whose callbacks set the like and dislike icons later.
        // Until they return, a recycled view keeps the icons of the row it showed before; a reply
        // for the post a recycled view showed before is dropped.
        holder.post = object;
        checkPostState(holder,object);

        String imgUrl = object.getString("image");
        String strSecret = object.getString("secret");

        Date now = new Date();

        // Resolution is one minute and the minute count is truncated; for example, a post created
        // 3 minutes 40 seconds ago shows as 3 minutes ago.
        CharSequence relativeTime = DateUtils.getRelativeTimeSpanString(object.getCreatedAt().getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS);

        holder.tv_timeEdited.setText(relativeTime);



        holder.secretText.setText(strSecret);
        // A missing "colorIndex" reads as 0 and so gets white text with a black shadow; any other
        // value gets black text with a white shadow.
        if (object.getInt("colorIndex") == 0) {
            holder.secretText.setTextColor(Color.WHITE);
            holder.secretText.setShadowLayer(1.6f, 1.5f, 1.3f, Color.BLACK);
        } else {
            holder.secretText.setTextColor(Color.BLACK);
            holder.secretText.setShadowLayer(1.6f, 1.5f, 1.3f, Color.WHITE);
        }
        int comt=object.getInt("comments");
        // Counts are capped in the text: 150 comments shows "+99", while 99 shows "99".
        if (comt >= 100) {
            holder.tv_comment.setText("+99");
        } else {
            holder.tv_comment.setText(""+comt);
        }
        // These counts come from the loaded post, the same fields the toggle callbacks later
        // increment or decrement in place.
        holder.tv_like.setText(""+object.getInt("likes"));
        Log.d("G9G", "787878787878787878787878787878787 : "+object.getInt("likes") );
        holder.tv_dislike.setText(""+object.getInt("hates"));

        // The tags carry this post's URL and text to the share listener, which reads them at click
        // time, so a recycled view always shares what it shows now.
        holder.secretImage.setTag(imgUrl);
        holder.secretText.setTag(strSecret);


        // Listeners are set again on every bind, so a recycled view's buttons act on the post it
        // currently shows.
        final ViewHolder finalHolder = holder;
        holder.iv_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("G8G","image : "+ finalHolder.secretImage.getTag()+finalHolder.secretText.getTag());
                // A post without picture has a null URL, which is shared as a failed download is.
                share((String) finalHolder.secretImage.getTag(),(String) finalHolder.secretText.getTag());

            }
        });

        holder.iv_like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // With no logged-in user the click does nothing.
                if(ParseUser.getCurrentUser()!=null){
                    // The button stays disabled until the toggle ends, saved or failed, and its
                    // callback re-enables it. This blocks a second toggle while one is in flight.
                    finalHolder.iv_like.setEnabled(false);

                    Log.d("G9G", "ParseUser.getCurrentUser() : "+ParseUser.getCurrentUser().getUsername()  );

                    ParseQuery<ParseUser> query = ParseUser.getQuery();
                    // On a Parse array column, an equality constraint matches when the array
                    // contains the value, so a non-empty result means this user already likes the
                    // post and the click becomes an unlike.
                    query.whereEqualTo("objectId",ParseUser.getCurrentUser().getObjectId()).whereEqualTo("likes",object.getObjectId());
                    Log.d("G9G","like 0: "+ParseUser.getCurrentUser().getObjectId() +"  /  "+object.getObjectId() );
                    query.findInBackground(new FindCallback<ParseUser>() {
                        public void done(List<ParseUser> userList, ParseException e) {
                            if (e == null) {
                                if (userList.size() > 0) {
                                    islike = true;
                                }else{
                                    islike = false;
                                }

                                Log.d("G9G", "hihihihihihihhihi : " + islike);


                                if(islike){
                                    performdislike(object,finalHolder);

                                    Log.d("G9G", "111111111111111111111111111111111111111 4: " );

                                }else{
                                    performlike(object,finalHolder);

                                    Log.d("G9G", "1111111111111111111111111111like 5: " );
                                }

                            } else {
                                finalHolder.iv_like.setEnabled(true);
                            }
                        }
                    });

                }
            }
        });

        // Mirrors the like button using the "hates" array, toggling between performhate and
        // performunhate and re-enabling iv_dislike on failure.
        holder.iv_dislike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(ParseUser.getCurrentUser()!=null){

                    finalHolder.iv_dislike.setEnabled(false);


                    ParseQuery<ParseUser> query = ParseUser.getQuery();
                    // Matches the user's row only when its "hates" array contains this post's id.
                    query.whereEqualTo("objectId",ParseUser.getCurrentUser().getObjectId()).whereEqualTo("hates",object.getObjectId());

                    query.findInBackground(new FindCallback<ParseUser>() {
                        public void done(List<ParseUser> userList, ParseException e) {
                            if (e == null) {
                                if (userList.size() > 0) {
                                    isHate = true;
                                }else{
                                    isHate = false;
                                }
                                if(isHate){
                                    performunhate(object,finalHolder);
                                }else{
                                    performhate(object,finalHolder);
                                }
                            } else {
                                finalHolder.iv_dislike.setEnabled(true);
                            }
                        }
                    });

                }
            }
        });

        // Loads asynchronously with the default options from the constructor, cached in memory and
        // on disk.
        ImageLoader.getInstance().displayImage(imgUrl, holder.secretImage
        );
        // The base result is not used; the row built here is returned.
        super.getItemView(object, v, parent);
        return v;
    }

    /**
     * Returns a new mutable copy of the bitmap with the text centred over its whole area; the
     * source bitmap is not changed.
     */
    public Bitmap drawTextToBitmap(Context gContext,
                                   Bitmap bitmap,
                                   String gText) {
        // getConfig can be null for some bitmaps, in which case ARGB_8888 is used for the copy.
        android.graphics.Bitmap.Config bitmapConfig =
                bitmap.getConfig();

        // set default bitmap config if none
        if(bitmapConfig == null) {
            bitmapConfig = android.graphics.Bitmap.Config.ARGB_8888;
        }
        // resource bitmaps are imutable,
        // so we need to convert it to mutable one
        bitmap = bitmap.copy(bitmapConfig, true);

        int iWidth=bitmap.getWidth();
        int iHeight=bitmap.getHeight();

        // Render the text through a TextView laid out over the whole bitmap
        TextView tv = new TextView(gContext);
        tv.setText(gText);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(10f);

        // Laying the TextView out at the bitmap's size, without measuring, is what lets CENTER
        // gravity place the text in the middle of the image; the size 10 is in scaled pixels.
        tv.layout(0, 0, iWidth, iHeight);

        Canvas canvas = new Canvas(bitmap);
        // getDrawingCache builds the rendered TextView bitmap only when the cache is enabled, so
        // this must come before the draw.
        tv.setDrawingCacheEnabled(true);
        canvas.drawBitmap(tv.getDrawingCache(), 0, 0, null);


        return bitmap;
    }


    /**
     * AsyncTask.execute must be called on the UI thread, as it is from the share listener.
     */
    public void share(String imgUrl ,String strSecret){

        new YourAsyncTask(imgUrl,strSecret).execute();

    }


    /**
     * Shows a progress dialog, prepares the image and starts the chooser off the main thread, then
     * dismisses the dialog.
     */
    private class YourAsyncTask extends AsyncTask<Void, Void, Void>
    {
        String strSecret,imgUrl;
        ProgressDialog dialog = new ProgressDialog(mContext, ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
        public YourAsyncTask(String imgUrl, String strSecret) {
            this.imgUrl = imgUrl;
            this.strSecret = strSecret;
        }

        protected void onPreExecute() {
            dialog.setMessage("Loading...");
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0)
        {
            // Network and file work runs here; a null result leaves EXTRA_STREAM null, so only the
            // text goes out.
            Uri imageUri = getLocalBitmapUri(imgUrl,strSecret);
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            // The same fixed text is sent with every share, whatever the post.
            shareIntent.putExtra(Intent.EXTRA_TEXT, "\u8b1b\u5462D \uff0d http://link.example/share");
            // A wildcard type lets the chooser offer apps for the PNG, the text or both.
            shareIntent.setType("*/*");
            // createChooser makes the picker appear on every share, even when a default app is
            // set.
            mContext.startActivity(Intent.createChooser(shareIntent, "Share to"));
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Dismissed only if still showing, since the user may have closed it.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

    }

    /**
     * Returns a file URI for a PNG of the image with the text drawn on it, or null if the download
     * or the write throws IOException or the data is not a picture.
     */
    public Uri getLocalBitmapUri(String imgUrl ,String strSecret) {
        // Stays null on every early return and on a failed write.
        Uri bmpUri = null;
        Bitmap bmpupdate = null;
        try {
            // A null or malformed URL throws MalformedURLException, an IOException, so it also
            // ends in a null result.
            URL url = new URL(imgUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            // Decodes the full-size image into memory in one pass over the response body.
            bmpupdate = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            // Data that is not a picture decodes to null, which is shared as a failed download is.
            if (bmpupdate == null) return bmpUri;

            bmpupdate = drawTextToBitmap(mContext,bmpupdate,strSecret);

        } catch (IOException e) {
            return bmpUri;
        }


        try {
            // The current-time suffix gives each share a new file; earlier files stay in
            // Downloads.
            File file =  new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS), "share_image_" + System.currentTimeMillis() + ".png");
            // Creates Downloads if it is missing; the result is ignored and a failure surfaces as
            // an exception on open.
            file.getParentFile().mkdirs();

            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so the quality value 80 has no effect.
            bmpupdate.compress(Bitmap.CompressFormat.PNG, 80, out);
            out.close();
            // A file scheme URI pointing straight at the written PNG.
            bmpUri = Uri.fromFile(file);
        } catch (IOException e) {
            // A failed write is only logged and a null URI is returned.
            e.printStackTrace();
        }
        return bmpUri;
    }


    /**
     * post is the post this view shows now; check callbacks compare it by reference before
     * touching the icons.
     */
    class ViewHolder {
        ImageView secretImage,iv_share,iv_like,iv_dislike;
        TextView secretText;
        TextView tv_timeEdited;
        TextView tv_comment;
        TextView tv_like;
        TextView tv_dislike;

        CardView card;
        ParseObject post;


    }

    /**
     * Sets the like and dislike icons from whether the current user's arrays contain this post.
     * Nothing is changed when no user is logged in, a query fails or the row shows another post by
     * then.
     */
    void checkPostState(final ViewHolder holder, final ParseObject object) {

        // With no logged-in user the icons keep whatever they showed before.
        if(ParseUser.getCurrentUser()!=null){

            Log.d("G9G", "ParseUser.getCurrentUser() : "+ParseUser.getCurrentUser().getUsername()  );

            ParseQuery<ParseUser> query = ParseUser.getQuery();
            // Same containment query as the like click: a non-empty result means the post is in
            // the user's "likes" array.
            query.whereEqualTo("objectId",ParseUser.getCurrentUser().getObjectId()).whereEqualTo("likes",object.getObjectId());
            Log.d("G9G","like 0: "+ParseUser.getCurrentUser().getObjectId() +"  /  "+object.getObjectId() );
            query.findInBackground(new FindCallback<ParseUser>() {
                public void done(List<ParseUser> userList, ParseException e) {
                    // Comparison is by reference, so a reply is dropped once the row shows any
                    // other object.
                    if (e == null && holder.post == object) {
                        if (userList.size() > 0) {
                            islike = true;
                        }else{
                            islike = false;
                        }

                        Log.d("G9G", "hihihihihihihhihi : " + islike);

                        if(!islike){

                            holder.iv_like.setImageResource(R.drawable.btn_like_unselected);

                            Log.d("G0G", "like 4: " );
                        }else{
                            holder.iv_like.setImageResource(R.drawable.btn_like_selected);
                            Log.d("G0G", "like 5: " );
                        }

                    }
                }
            });


            // Runs independently of the likes query; the two may finish in either order.
            ParseQuery<ParseUser> query2 = ParseUser.getQuery();
            query2.whereEqualTo("objectId",ParseUser.getCurrentUser().getObjectId()).whereEqualTo("hates",object.getObjectId());

            query2.findInBackground(new FindCallback<ParseUser>() {
                public void done(List<ParseUser> userList, ParseException e) {
                    if (e == null && holder.post == object) {
                        if (userList.size() > 0) {
                            isHate = true;
                        }else{
                            isHate = false;
                        }
                        if(!isHate){
                            holder.iv_dislike.setImageResource(R.drawable.btn_dislike_unselected);


                        }else{
                            holder.iv_dislike.setImageResource(R.drawable.btn_dislike_selected);
                        }
                    }
                }
            });
        }



    }

    /**
     * Called only from the like click, after its logged-in check, when the post is not yet in the
     * user's "likes". The cloud call "SecretLiked" gets the post and user ids; on success the id
     * is appended to the user's array, on failure the button is re-enabled with nothing changed.
     */
    void performlike(final ParseObject object, final ViewHolder finalHolder) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("secretId", object.getObjectId());
        params.put("userId", ParseUser.getCurrentUser().getObjectId());

        ParseCloud.callFunctionInBackground("SecretLiked", params, new FunctionCallback<String>() {

            public void done(String result, ParseException e) {

                if(e==null){
                    Log.d("G9G", "ratings error :"+result );
                    addToLikeArrayQuery(object,finalHolder);

                } else {
                    finalHolder.iv_like.setEnabled(true);
                }


            }
        });




    }

    /**
     * The unlike step of the like button: on success it removes the id from "likes", and on
     * failure it re-enables iv_like, not the dislike button.
     */
    void performdislike(final ParseObject object, final ViewHolder finalHolder) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("secretId", object.getObjectId());
        params.put("userId", ParseUser.getCurrentUser().getObjectId());

        ParseCloud.callFunctionInBackground("SecretDisliked", params, new FunctionCallback<String>() {


            public void done(String result, ParseException e) {
                if(e==null){
                    removeFromLikeArrayQuery(object,finalHolder);

                } else {
                    finalHolder.iv_like.setEnabled(true);
                }

            }
        });




    }

    /**
     * Re-reads the current user's row so the appended list starts from the stored "likes" array.
     * When that column is null, the list already held in postLikedArr is used (empty again after an
     * unlike nulled it).
     */
    public void addToLikeArrayQuery(final ParseObject secretObj, final ViewHolder finalHolder) {

        // Fetches the current user's own row so the edit starts from what the server has stored.
        ParseQuery<ParseUser> query = ParseUser.getQuery();
        query.whereEqualTo("objectId",ParseUser.getCurrentUser().getObjectId());
        query.findInBackground(new FindCallback<ParseUser>() {
            public void done(List<ParseUser> userList, ParseException e) {
                if (e == null) {
                    if(userList.size() > 0) {
                        ParseObject userRow = userList.get(0);
                        if (userRow.getList("likes") != null) {
                            postLikedArr = userRow.getList("likes");
                        } else if (postLikedArr == null) {
                            postLikedArr = new ArrayList<>();
                        }
                        // add appends without a duplicate check; this path is reached when the
                        // click's query found the id absent.
                        postLikedArr.add(secretObj.getObjectId());
                        // The whole array replaces the "likes" column when the current user is
                        // saved.
                        ParseUser.getCurrentUser().put("likes", postLikedArr);
                        ParseUser.getCurrentUser().saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if(e==null){
                                    islike = true;
                                    // The shown count comes from the post as loaded, not re-read
                                    // from the server, and is kept on it for the next toggle. For
                                    // example, a post loaded with 4 likes shows 5.
                                    likes=secretObj.getInt("likes")+1;
                                    secretObj.put("likes", likes);

                                    finalHolder.tv_like.setText(""+likes);


                                    finalHolder.iv_like.setImageResource(R.drawable.btn_like_selected);



                                }
                                finalHolder.iv_like.setEnabled(true);
                            }
                        });
                        // The save callback re-enables the button, so the shared enable below is
                        // skipped.
                        return;
                    }
                }
                // Nothing was saved, so the button is usable again at once.
                finalHolder.iv_like.setEnabled(true);
            }
        });
    }

    /**
     * Removes this post's id from the user's "likes" and saves; if the column is missing or lacks
     * the id, nothing is saved and the button is re-enabled at once.
     */
    public void removeFromLikeArrayQuery(final ParseObject secretObj, final ViewHolder finalHolder){

        ParseQuery<ParseUser> query = ParseUser.getQuery();
        query.whereEqualTo("objectId",ParseUser.getCurrentUser().getObjectId());
        query.findInBackground(new FindCallback<ParseUser>() {
            public void done(List<ParseUser> userList, ParseException e) {
                if (e == null) {
                    if(userList.size() > 0) {
                        ParseObject userRow = userList.get(0);
                        if (userRow.getList("likes") != null) {
                            postLikedArr = userRow.getList("likes");
                        } else {
                            postLikedArr = null;
                        }
                        Log.d("G9G","8888888888888888888 :"+postLikedArr);
                        if(postLikedArr != null) {
                            Log.d("G9G","9999999999999999999 :"+postLikedArr+" .... "+secretObj.getObjectId());

                            if(postLikedArr.contains(secretObj.getObjectId())) {

                                // The id is a String, so remove(Object) is chosen over
                                // remove(int), dropping only the first occurrence.
                                postLikedArr.remove(secretObj.getObjectId());
                                ParseUser.getCurrentUser().put("likes", postLikedArr);
                                ParseUser.getCurrentUser().saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if(e==null) {

                                            // Again based on the post's count. For example, a post
                                            // loaded with 5 likes shows 4.
                                            likes=secretObj.getInt("likes")-1;
                                            secretObj.put("likes", likes);
                                            islike = false;
                                            finalHolder.tv_like.setText(""+likes);


                                            finalHolder.iv_like.setImageResource(R.drawable.btn_like_unselected);



                                        }
                                        finalHolder.iv_like.setEnabled(true);

                                    }
                                });
                                // The save callback re-enables the button, so the shared enable
                                // below is skipped.
                                return;
                            }
                        }
                    }
                }
                // Nothing was saved, so the button is usable again at once.
                finalHolder.iv_like.setEnabled(true);
            }
        });

    }

    /**
     * Calls "PostHates" with the post and user ids and, on success, appends the id to the user's
     * "hates" array; on failure the dislike button is re-enabled.
     */
    void performhate(final ParseObject object, final ViewHolder finalHolder) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("secretId", object.getObjectId());
        params.put("userId", ParseUser.getCurrentUser().getObjectId());

        ParseCloud.callFunctionInBackground("PostHates", params, new FunctionCallback<String>() {

            public void done(String result, ParseException e) {

                if(e==null){
                    Log.d("G9G", "call hate :");
                    addToHateArrayQuery(object,finalHolder);
                }else{
                    Log.d("G9G", "call hate error:"+e);
                    finalHolder.iv_dislike.setEnabled(true);
                }

            }
        });


    }

    /**
     * Calls "PostUnhates" and, on success, removes the id from the user's "hates" array; on
     * failure the dislike button is re-enabled.
     */
    void performunhate(final ParseObject object, final ViewHolder finalHolder) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("secretId", object.getObjectId());
        params.put("userId", ParseUser.getCurrentUser().getObjectId());

        ParseCloud.callFunctionInBackground("PostUnhates", params, new FunctionCallback<String>() {

            public void done(String result, ParseException e) {

                if(e==null){
                    removeFromHateArrayQuery(object,finalHolder);

                } else {
                    finalHolder.iv_dislike.setEnabled(true);
                }

            }
        });

    }

    /**
     * Same steps as addToLikeArrayQuery on the "hates" column: a null column falls back to
     * postHatedArr, which is empty again after an unhate nulled it.
     */
    public void addToHateArrayQuery(final ParseObject secretObj, final ViewHolder finalHolder)
    {
        ParseQuery<ParseUser> query = ParseUser.getQuery();
        query.whereEqualTo("objectId",ParseUser.getCurrentUser().getObjectId());
        query.findInBackground(new FindCallback<ParseUser>() {
            public void done(List<ParseUser> userList, ParseException e) {
                if (e == null) {
                    Log.d("G9G", "call hate hate list size :"+userList.size());
                    if(userList.size() > 0) {
                        ParseObject userRow = userList.get(0);
                        if (userRow.getList("hates") != null) {
                            postHatedArr = userRow.getList("hates");
                        } else if (postHatedArr == null) {
                            postHatedArr = new ArrayList<>();
                        }
                        postHatedArr.add(secretObj.getObjectId());
                        ParseUser.getCurrentUser().put("hates", postHatedArr);
                        ParseUser.getCurrentUser().saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if(e==null){
                                    Log.d("G9G", " hate  ok:");
                                    // Based on the post's loaded count; for example, a post loaded
                                    // with 2 hates shows 3, and 3 is kept on the post for the next
                                    // toggle.
                                    hates=secretObj.getInt("hates")+1;
                                    secretObj.put("hates", hates);
                                    isHate = true;
                                    finalHolder.tv_dislike.setText(""+hates);


                                    finalHolder.iv_dislike.setImageResource(R.drawable.btn_dislike_selected);


                                }else{
                                    Log.d("G9G", " hate  ok e :"+e);

                                }
                                finalHolder.iv_dislike.setEnabled(true);

                            }
                        });
                        // The save callback re-enables the button, so the shared enable below is
                        // skipped.
                        return;
                    }
                }
                // Nothing was saved, so the button is usable again at once.
                finalHolder.iv_dislike.setEnabled(true);
            }
        });
    }

    /**
     * Same steps as removeFromLikeArrayQuery on the "hates" column: a missing column or absent id
     * saves nothing and re-enables the button at once.
     */
    public void removeFromHateArrayQuery(final ParseObject secretObj, final ViewHolder finalHolder)
    {
        ParseQuery<ParseUser> query = ParseUser.getQuery();
        query.whereEqualTo("objectId",ParseUser.getCurrentUser().getObjectId());
        query.findInBackground(new FindCallback<ParseUser>() {
            public void done(List<ParseUser> userList, ParseException e) {
                if (e == null) {
                    if(userList.size() > 0) {
                        ParseObject userRow = userList.get(0);
                        if (userRow.getList("hates") != null) {
                            postHatedArr = userRow.getList("hates");
                        } else {
                            postHatedArr = null;
                        }
                        if(postHatedArr != null) {
                            if(postHatedArr.contains(secretObj.getObjectId())) {

                                // Only the first occurrence of the id is removed, as
                                // remove(Object) is chosen for a String.
                                postHatedArr.remove(secretObj.getObjectId());
                                ParseUser.getCurrentUser().put("hates", postHatedArr);
                                ParseUser.getCurrentUser().saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if(e==null) {
                                            Log.d("G9G", " hate  :");

                                            // For example, a post loaded with 3 hates shows 2.
                                            hates=secretObj.getInt("hates")-1;
                                            secretObj.put("hates", hates);
                                            isHate = false;
                                            finalHolder.tv_dislike.setText(""+hates);


                                            finalHolder.iv_dislike.setImageResource(R.drawable.btn_dislike_unselected);


                                        }else{
                                            Log.d("G9G", " hate eee  :"+e);
                                        }
                                        finalHolder.iv_dislike.setEnabled(true);

                                    }
                                });
                                // The save callback re-enables the button, so the shared enable
                                // below is skipped.
                                return;
                            }
                        }
                    }
                }
                // Nothing was saved, so the button is usable again at once.
                finalHolder.iv_dislike.setEnabled(true);
            }
        });
    }
}
