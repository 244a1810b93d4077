/*
 * Shows one post from the Parse "Secret" class with its comments, and lets the current user
 * comment, like or hate, report the post, block its owner, or hide it. ViewPostDetail puts the
 * post id into the intent. onCreate wires the views and listeners, then getPostAPI loads the post,
 * binds the header and background image, and chains into getCommentAPI. Comments are reloaded when
 * the list is scrolled to its end and after each sent comment; every reload queries from the start
 * with a larger limit and replaces the adapter's items. _postObject and _postOwner are set only
 * after the post loads, and the send, option, flag and delete paths read them.
 */
package bravira.myapplication.PostDetail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.google.android.material.appbar.AppBarLayout;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;

import bravira.myapplication.PostDetail.adapter.PostDetailAdapter;
import bravira.myapplication.PostDetail.holder.HolderFooterSend;
import bravira.myapplication.PostDetail.holder.PostDetailHeader;
import bravira.myapplication.R;
import bravira.myapplication.home.SpaceItemDecoration;
import bravira.myapplication.home.listener.EndlessRecyclerViewScrollListener;
import bravira.myapplication.home.listener.LikeHateListener;
import bravira.myapplication.network.APIServiceClient;
import bravira.myapplication.network.BlockUserResponse;
import bravira.myapplication.network.Response;
import bravira.myapplication.util.FullScreenProgressDialog;

public class DiscussDetailActivity extends AppCompatActivity implements View.OnClickListener{
    /**
     * Key under which ViewPostDetail stores the post id and onCreate reads it back.
     */
    public static final String BUNDLE_KEY_POST_DETAIL_ID = "com.singalheart.post.detail.id.bundle.key";

    private ImageView ivHeaderBG;
    private PostDetailHeader _postHeader;
    private RecyclerView _recyclerView;
    private HolderFooterSend _holderSend;
    private EndlessRecyclerViewScrollListener _scrollListener;
    private ImageView btnBack;
    private ImageView btnOption;
    /**
     * Object id of the shown post. It stays empty when the intent has no id, and then nothing is
     * loaded.
     */
    private String _postID = "";
    /**
     * Set together with _postOwner in the success callback of getPostAPI; both are null until
     * then.
     */
    private ParseObject _postObject = null;
    private ParseUser _postOwner = null;
    private PostDetailAdapter _adapter = null;
    private AppBarLayout _appbar;
    private LinearLayoutManager linearLayoutManager = null;
    /**
     * One progress dialog shared by the post load and by sending. The comment callback, the error
     * branches and onPause dismiss it.
     */
    private FullScreenProgressDialog _dialog = null;

    /**
     * Entry point for other screens: wraps the id in a bundle and starts this activity from the
     * given context.
     */
    public static void ViewPostDetail(Context context, String postID) {
        Intent intent = new Intent(context, DiscussDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_KEY_POST_DETAIL_ID, postID);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The dialog is closed whenever the activity leaves the foreground. A comment callback
        // that arrives later dismisses it only while resumed, so it does not touch the dialog
        // again here.
        _dialog.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_detail);

        ivHeaderBG = findViewById(R.id.iv_bg);
        _postHeader = findViewById(R.id.post_header);
        _recyclerView = findViewById(R.id.recycler_view);
        _holderSend = findViewById(R.id.holder_send);
        btnBack = findViewById(R.id.btn_back);
        btnOption = findViewById(R.id.btn_option);
        _appbar = findViewById(R.id.appbar);

        // verticalOffset is 0 when the bar is fully expanded and reaches minus the total scroll
        // range when it is collapsed. For example, with a 600 px range an offset of -600 pauses
        // the header player, and -300 does not.
        _appbar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // Pause the header player once the app bar is fully collapsed
                if (verticalOffset != 0 && Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange())
                {
                    _postHeader.pausePlayer();
                }
            }
        });

        btnBack.setOnClickListener(this);
        btnOption.setOnClickListener(this);

        linearLayoutManager = new LinearLayoutManager(this);
        _recyclerView.setLayoutManager(linearLayoutManager);
        _adapter = new PostDetailAdapter();
        _recyclerView.setAdapter(_adapter);
        _recyclerView.addItemDecoration(new SpaceItemDecoration((int) getResources().getDimension(R.dimen.dp10)));
        // Reaching the end of the list triggers a full re-query with a larger limit rather than a
        // page fetch, so the page and count arguments go unused.
        _scrollListener = new EndlessRecyclerViewScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                getCommentAPI(false);
            }
        };

        _recyclerView.addOnScrollListener(_scrollListener);
        _holderSend.setSendListener(new HolderFooterSend.SendListener() {
            @Override
            public void onSend(String text) {
                sendMsg(text);
            }
        });

        // Like and hate each keep a list of post ids on the current user. Toggling on adds the id
        // only if it is absent, and toggling off removes it. For example, likes [a] plus a like of
        // b gives [a, b], and then unliking a gives [b].
        _postHeader.set_likeHateListener(new LikeHateListener() {
            @Override
            public void onLike(boolean isLiked, final String objectID) {
                Log.d("like", ParseUser.getCurrentUser().getList("likes") + " ");
                List<String> likes = ParseUser.getCurrentUser().getList("likes");
                // A user who has never liked anything has no list, so an empty one is started.
                if (likes == null) {
                    likes = new ArrayList<String>();
                }
                if (isLiked) {
                    if (!likes.contains(objectID)) {
                        likes.add(objectID);
                    }
                } else {
                    if (likes.contains(objectID)) {
                        likes.remove(objectID);
                    }
                }
                // The whole list is written back with put. The background save has no callback, so
                // a failure is not shown to the user.
                ParseUser.getCurrentUser().put("likes",likes);
                ParseUser.getCurrentUser().saveInBackground();
            }

            @Override
            public void onHate(boolean isHated, final String objectID) {
                Log.d("hate", ParseUser.getCurrentUser().getList("hates") + " ");
                List<String> hates = ParseUser.getCurrentUser().getList("hates");
                if (hates == null) {
                    hates = new ArrayList<String>();
                }
                if (isHated) {
                    if (!hates.contains(objectID)) {
                        hates.add(objectID);
                    }
                } else {
                    if (hates.contains(objectID)) {
                        hates.remove(objectID);
                    }
                }
                ParseUser.getCurrentUser().put("hates",hates);
                ParseUser.getCurrentUser().saveInBackground();
            }
        });

        _dialog = FullScreenProgressDialog.newInstance();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // The "" default keeps _postID non-null, and the isEmpty check below then skips
            // loading.
            _postID = bundle.getString(BUNDLE_KEY_POST_DETAIL_ID, "");
            if (!TextUtils.isEmpty(_postID)) {
                getPostAPI();
            }
        }
    }

    /**
     * Fetches the post by id. On success it records the post and its owner, loads the "image" URL
     * into the header background with Glide, binds the header and loads the first comments. The
     * progress dialog stays up until that comment query returns. On failure it closes the dialog,
     * shows a toast and finishes.
     */
    private void getPostAPI() {
        _dialog.show(getSupportFragmentManager(), "TAG LOAD POST");
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Secret");
        query.getInBackground(_postID, new GetCallback<ParseObject>() {
            public void done(ParseObject object, ParseException e) {
                if (e == null) {
                    _postObject = object;
                    _postOwner = _postObject.getParseUser("user");

                    String imgURL = _postObject.getString("image");

                    Glide.with(DiscussDetailActivity.this).load(imgURL).into(ivHeaderBG);
                    _postHeader.bind(_postObject);
                    getCommentAPI(false);
                } else {
                    Log.d("object", "retrieve failed.");
                    _dialog.dismiss();
                    Toast.makeText(DiscussDetailActivity.this, R.string.register_error_msg_unknown_reason, Toast.LENGTH_SHORT).show();
                    // Without the post there is nothing to show or act on.
                    finish();
                }
            }
        });
    }

    /**
     * Loads comments whose secretId equals this post id, oldest first. The limit is 10 plus the
     * current item count, so 0 items gives 10 and 10 items gives 20. Each call re-fetches
     * everything already shown plus up to ten more, and setItems replaces the list. forceBottom is
     * true only after sending a comment.
     */
    private void getCommentAPI(final boolean forceBottom) {
        ParseQuery<ParseObject> query = new ParseQuery<>("Comment");
        query.whereEqualTo("secretId", _postID);
        query.orderByAscending("createdAt");
        int limit = 10;
        if (_adapter.getItemCount() != 0) {
            limit += _adapter.getItemCount();
        }
        query.setLimit(limit);
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                // onPause has already dismissed the dialog, so a callback that arrives while the
                // activity is not resumed leaves the dialog alone.
                if (DiscussDetailActivity.this.getLifecycle().getCurrentState() == Lifecycle.State.RESUMED) {
                    _dialog.dismiss();
                }

                // An error or an empty result leaves the list unchanged. A post with no comments
                // therefore shows an empty list.
                if ( e == null && objects.size() > 0) {
                     Log.e("COMMENT", "COMMENT BEFORE COUNT:"+_adapter.getItemCount());
                    _adapter.setItems(objects);
                    if (forceBottom) {
                        // Scrolls toward the end of the list so the sender sees the comment just
                        // added.
                        linearLayoutManager.smoothScrollToPosition(_recyclerView,null, _adapter.getItemCount());
                    }
                    Log.e("COMMENT", "COMMENT AFTER COUNT:"+_adapter.getItemCount());
                }
            }
        });
    }

    /**
     * Saves a new Comment with the message, the post owner, a pointer to the post, the post id as
     * a string, and the current user. After a successful save it calls the "CommentSaved" cloud
     * function with the ids and the message. It then reloads the comments and scrolls to the
     * bottom, whatever the cloud call returned. The dialog is closed by that reload or by the
     * error branch.
     */
    private void sendMsg(final String msg) {
        _dialog.show(getSupportFragmentManager(), "SEND MSG");
        final ParseObject postComment = new ParseObject("Comment");
        postComment.put("message", msg);
        postComment.put("owner", _postOwner);
        postComment.put("secret", _postObject);
        // The id is stored again as a plain string because getCommentAPI filters on this field.
        postComment.put("secretId", _postID);
        postComment.put("user", ParseUser.getCurrentUser());
        postComment.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    Map<String, Object> params = new HashMap<>();
                    params.put("secretId", _postObject.getObjectId());
                    params.put("userId", ParseUser.getCurrentUser().getObjectId());
                    params.put("message", msg);
                    params.put("owner", _postOwner.getObjectId());
                    ParseCloud.callFunctionInBackground("CommentSaved",
                            params, new FunctionCallback<String>() {
                                @Override
                                public void done(String s, ParseException e) {
                                    getCommentAPI(true);
                                }
                            });
                } else {
                    Log.d("Comment", "The user cannot save comment");
                    _dialog.dismiss();
                    Toast.makeText(DiscussDetailActivity.this, R.string.register_error_msg_unknown_reason, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Only the back and option buttons register this activity as their click listener.
        switch(view.getId())
        {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_option:
                showPopup(view);
                break;
        }
    }

    /**
     * Builds the options menu from the menu resource and routes each choice to the matching
     * confirmation or choice dialog.
     */
    private void showPopup(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_block_user:
                        showBlockUser();
                        break;
                    case R.id.action_flag:
                        showFlag();
                        return true;
                    case R.id.action_delete:
                        showDelete();
                        return true;
                }
                return false;
            }
        });
        popup.inflate(R.menu.menu_show_secret_new);
        // The delete item is made visible for the post owner or for one fixed user id. For anyone
        // else it keeps the visibility set in the menu resource.
        if (_postOwner.getObjectId().equals(ParseUser.getCurrentUser().getObjectId()) || ParseUser.getCurrentUser().getObjectId().equals("KMRRf6lgXA")) {
            popup.getMenu().findItem(R.id.action_delete).setVisible(true);
        }
        popup.show();
    }


    /**
     * After confirmation, calls the block endpoint through Retrofit with the owner's id. Success
     * needs both an HTTP success and a true status in the body. It then shows a toast and
     * refetches the current user so the local copy picks up the change. Finally it broadcasts the
     * reload action so other screens can refresh their posts, and closes this screen.
     */
    private void showBlockUser() {

        new MaterialDialog.Builder(this).title(R.string.alert_block_user_title).content(R.string.alert_block_user_messge).titleColor(getResources().getColor(R.color.atlas_text_black)).contentColor(getResources().getColor(R.color.atlas_text_black)).positiveText("確定").callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                APIServiceClient.getServices().blockUser(_postOwner.getObjectId()).enqueue(new retrofit2.Callback<Response<BlockUserResponse>>() {
                    @Override
                    public void onResponse(Call<Response<BlockUserResponse>> call, retrofit2.Response<Response<BlockUserResponse>> response) {
                        if (!response.isSuccessful() || !response.body().status) {
                            Log.e("Home", "Block user error: " + response.code());
                            return;
                        }
                        Toast.makeText(DiscussDetailActivity.this, R.string.alert_block_user_success, Toast.LENGTH_LONG).show();
                        ParseUser.getCurrentUser().fetchInBackground(new GetCallback<ParseUser>() {
                            @Override
                            public void done(ParseUser user, ParseException e) {
                                // A failed refetch is only printed; the broadcast and finish still
                                // run.
                                if (e != null) {
                                    e.printStackTrace();
                                }
                                Intent intent = new Intent("com.bravira.action.reloadpost");
                                DiscussDetailActivity.this.sendBroadcast(intent);
                                finish();
                            }
                        });
                    }

                    @Override
                    public void onFailure(Call<Response<BlockUserResponse>> call, Throwable t) {
                        // Network failures are only logged, and the user sees no message.
                        Log.e("Home", "Block user error", t);
                    }
                });
            }
        }).negativeText("取消").build().show();
    }

    /**
     * Hides the post by setting "hidden" to true and saving it, rather than deleting the object.
     * Success shows a toast and closes the screen. Failure shows a toast and keeps the screen
     * open.
     */
    private void showDelete() {
        new MaterialDialog.Builder(this)
                .title("刪除帖子")
                .titleColor(getResources().getColor(R.color.atlas_text_black)).contentColor(getResources().getColor(R.color.atlas_text_black)).content("真的要刪除？刪除後無法復原")
                .positiveText("確定").callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                _postObject.put("hidden", true);
                _postObject.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e != null) {
                            Toast.makeText(DiscussDetailActivity.this.getBaseContext(), R.string.register_error_msg_unknown_reason, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Toast.makeText(DiscussDetailActivity.this.getBaseContext(), "已刪除帖子", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            }
        }).negativeText("取消").build().show();
    }


    /**
     * Reporting shows the flag_items list. The chosen item's text is saved as "type" on a new Flag
     * object, together with the post id and the post's "secret" text field. The screen stays open
     * afterwards.
     */
    private void showFlag() {
        new MaterialDialog.Builder(this).title("舉報").items(R.array.flag_items).titleColor(getResources().getColor(R.color.atlas_text_black)).contentColor(getResources().getColor(R.color.atlas_text_black)).itemsCallback(new MaterialDialog.ListCallback() {

            @Override
            public void onSelection(MaterialDialog dialog, View itemView, int position, final CharSequence text) {
                ParseObject flagObject = new ParseObject("Flag");
                flagObject.put("secretId", _postID);
                flagObject.put("secretText", _postObject.getString("secret"));
                flagObject.put("type", text);
                flagObject.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e != null) {
                            Toast.makeText(DiscussDetailActivity.this.getBaseContext(), R.string.register_error_msg_unknown_reason, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Toast.makeText(DiscussDetailActivity.this.getBaseContext(), "已舉報為" + String.valueOf(text), Toast.LENGTH_SHORT).show();

                    }
                });
            }
        }).negativeText("取消").build().show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the header's player when the activity is destroyed; the app bar listener above
        // only pauses it.
        _postHeader.releasePlayer();
    }
}
