/*
 * Shows the posts for one tag, given at build time, in a RecyclerView through HomeAdapter, and
 * serves as that adapter's click listener and like/hate listener. getListQuery is the single
 * loader. It runs on first creation, on pull-to-refresh, on the reload broadcast and when the
 * endless scroll listener asks for more. Each time it refetches the newest posts with a larger
 * limit and replaces the whole list. Likes and hates update the current user's lists and call a
 * cloud function. The PlayerHelper made with each view follows the fragment's resume, its pause
 * and the destruction of its view.
 */
package bravira.myapplication.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bravira.myapplication.PostDetail.DiscussDetailActivity;
import bravira.myapplication.R;
import bravira.myapplication.home.listener.EndlessRecyclerViewScrollListener;
import bravira.myapplication.home.listener.LikeHateListener;
import bravira.myapplication.home.listener.OnItemClickedListener;
import bravira.myapplication.util.FullScreenProgressDialog;

public class TagPageFragment extends Fragment implements OnItemClickedListener, LikeHateListener {
    private static final String BUNDLE_KEY_HOME_TAG = "com.signal.heart.bundle.key.home.tag";

    /**
     * The tag travels in the arguments bundle, so it is restored along with the fragment.
     * onCreateView falls back to an empty tag when no arguments are set.
     */
    public static TagPageFragment build(String tag) {
        TagPageFragment fragment = new TagPageFragment();

        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_KEY_HOME_TAG, tag);
        fragment.setArguments(bundle);

        return fragment;
    }

    private LinearLayoutManager _linearLayoutManager;
    private HomeAdapter _adapter = null;
    private String _tag = "";
    private EndlessRecyclerViewScrollListener _scrollListener = null;
    private SwipeRefreshLayout _swipeRefresh = null;
    /**
     * One dialog instance per fragment. getListQuery shows it for the first load, and it is
     * dismissed when the load finishes or in onPause.
     */
    private FullScreenProgressDialog _dialog = FullScreenProgressDialog.newInstance();
    private PlayerHelper _playerHelper;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_home_tag_page, container, false);
        Bundle bundle = getArguments();
        if (bundle != null) {
            _tag = bundle.getString(BUNDLE_KEY_HOME_TAG, "");
        }

        _playerHelper = new PlayerHelper(getActivity());
        _swipeRefresh = root.findViewById(R.id.swipe_refresh);
        _swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reloads the list and scrolls back to the top.
                getListQuery(true);
            }
        });

        _adapter = new HomeAdapter(this, this, _playerHelper);
        _linearLayoutManager = new LinearLayoutManager(getActivity());
        RecyclerView recyclerView = root.findViewById(R.id.player_container);
        recyclerView.setLayoutManager(_linearLayoutManager);
        recyclerView.setAdapter(_adapter);
        recyclerView.addItemDecoration(new SpaceItemDecoration((int) getResources().getDimension(R.dimen.dp10)));

        _scrollListener = new EndlessRecyclerViewScrollListener(_linearLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // The page number is not used; getListQuery(false) raises the query limit from the
                // current row count instead.
                getListQuery(false);
            }
        };
        recyclerView.addOnScrollListener(_scrollListener);

        // Created here, registered in onActivityCreated and unregistered in onDestroyView.
        refreshPostReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getListQuery(true);
            }
        };
        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first load starts here, after onCreateView has set up the adapter and the swipe
        // layout that getListQuery uses.
        getListQuery(false);
        // Any broadcast with this action reloads the list from the top through
        // refreshPostReceiver.
        String filter = "com.bravira.action.reloadpost";
        IntentFilter intentFilter = new IntentFilter(filter);
        getActivity().registerReceiver(refreshPostReceiver, intentFilter);
    }

    @Override
    public void onClickView(int position) {
        // Returns without acting before the view exists, or when the position is past the last
        // row, where getItem gives null.
        if (_adapter == null) return;

        ParseObject item = _adapter.getItem(position);
        if (item == null) return;
        DiscussDetailActivity.ViewPostDetail(getActivity(), item.getObjectId());
    }

    @Override
    public void onLike(boolean isLiked, String secret) {

        Log.d("like",ParseUser.getCurrentUser().getList("likes") +" ");
        // Treats the user's "likes" field as a set of post ids. A like adds the id once, an unlike
        // removes it, and an absent field starts as an empty list. The user is saved in the
        // background and the result is not checked.
        List<String> objectIds = ParseUser.getCurrentUser().getList("likes");
        if(objectIds == null)
            objectIds = new ArrayList<>();
        if(isLiked){
            if(!objectIds.contains(secret))
                objectIds.add(secret);
        } else if(objectIds.contains(secret))
            objectIds.remove(secret);
        ParseUser.getCurrentUser().put("likes", objectIds);
        ParseUser.getCurrentUser().saveInBackground();

        Map<String, String> params = new HashMap<>();
        params.put("secretId", secret);
        params.put("userId", ParseUser.getCurrentUser().getObjectId());
        // The cloud function named by the new state gets the post and user ids; its result and any
        // error are ignored.
        ParseCloud.callFunctionInBackground(!isLiked ? "SecretDisliked" : "SecretLiked", params, new FunctionCallback<String>() {
            public void done(String result, ParseException e) {

            }
        });

    }


    @Override
    public void onHate(boolean isHated, String secret) {
        Log.d("hate",ParseUser.getCurrentUser().getList("hates") +" ");
        // The same set update as in onLike, applied to the "hates" field.
        List<String> objectIds = ParseUser.getCurrentUser().getList("hates");
        if(objectIds == null)
            objectIds = new ArrayList<>();
        if(isHated){
            if(!objectIds.contains(secret))
                objectIds.add(secret);
        } else if(objectIds.contains(secret))
            objectIds.remove(secret);
        ParseUser.getCurrentUser().put("hates", objectIds);
        ParseUser.getCurrentUser().saveInBackground();

        Map<String, String> params = new HashMap<>();
        params.put("secretId", secret);
        params.put("userId", ParseUser.getCurrentUser().getObjectId());

        // Calls PostHates or PostUnhates with the same two ids, and the outcome is ignored.
        ParseCloud.callFunctionInBackground(isHated ? "PostHates" : "PostUnhates", params, new FunctionCallback<String>() {
            public void done(String result, ParseException e) {

            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // Lets the player resume along with the fragment.
        _playerHelper.onAppResume();
    }

    @Override
    public void onPause() {
        Log.d(getClass().getSimpleName(), "onPause");
        super.onPause();

        // Closes a load dialog that is still open when the fragment pauses, before its state is
        // saved. The player is then told the app went to the background.
        if (_dialog.getDialog() != null && _dialog.getDialog().isShowing())
            _dialog.dismiss();

        _playerHelper.onAppEnterBackground();
    }

    @Override
    public void onDestroyView() {
        // Pairs with registerReceiver in onActivityCreated, which runs again for each new view,
        // and frees the player made with this view.
        getActivity().unregisterReceiver(refreshPostReceiver);
        _playerHelper.release();
        super.onDestroyView();
    }

    private BroadcastReceiver refreshPostReceiver;

    private void getListQuery(final boolean isScrollTop) {
        // The full-screen dialog is shown only when the list is empty, that is on the first load,
        // and not once the state is saved (a reload broadcast may arrive while the activity is
        // stopped).
        boolean isFirstQuery = _adapter.getItemCount() == 0;
        if (!_dialog.isVisible() && isFirstQuery && !isStateSaved())
            _dialog.show(getFragmentManager(), "TAG HOME");
        // fetchIfNeeded and the two finds below run in the background, each in the callback of
        // the one before. A failure of the fetch leaves the block list empty.
        ParseUser.getCurrentUser().fetchIfNeededInBackground(new GetCallback<ParseUser>() {
            @Override
            public void done(ParseUser user, ParseException e) {
                List<String> list = new ArrayList<>();
                if (e == null) {
                    List<String> black_list = user.<String>getList("blocklist");
                    if (black_list != null)
                        list = black_list;
                } else {
                    e.printStackTrace();
                }
                Calendar tomorrow = new GregorianCalendar();
                int kObjectLoadQueryDay = -2;
                tomorrow.set(Calendar.HOUR_OF_DAY, 8);
                tomorrow.set(Calendar.MINUTE,0);
                tomorrow.set(Calendar.SECOND,0);
                tomorrow.set(Calendar.MILLISECOND,0);
                tomorrow.add(Calendar.DATE, kObjectLoadQueryDay);

                Date date = tomorrow.getTime();
                final ParseQuery<ParseObject> objectQuery = new ParseQuery<>("Secret");
                // The "Discuss" tag covers several tags at once; any other tag matches only posts
                // that carry exactly that value.
                if (!_tag.equals("Discuss"))
                    objectQuery.whereEqualTo("tags",_tag);
                else
                    objectQuery.whereContainedIn("tags", Arrays.asList("Discuss", "FEELING", "SOCIAL", "FUN", "VOICE"));

                // Hidden posts are skipped, the newest come first, and each post comes back with
                // its user object.
                objectQuery.whereEqualTo("hidden", false);

                objectQuery.orderByDescending("createdAt");
                objectQuery.include("user");

                ParseQuery<ParseUser> blackListQuery = ParseUser.getQuery();
                // Looks up the blocked users by object id, so their posts can be excluded by
                // matching the user pointer.
                blackListQuery.whereContainedIn("objectId", list);

                blackListQuery.findInBackground(new FindCallback<ParseUser>() {
                    @Override
                    public void done(List<ParseUser> rs, ParseException ee) {
                        if (ee == null) {
                            // Posts by blocked users are excluded only when at least one such user
                            // is found. If the lookup fails, the posts load without that filter.
                            if (rs.size() > 0)
                                objectQuery.whereNotContainedIn("user", rs);
                        } else {
                            Log.e("Home", "get black list error", ee);
                        }

                        // Every load refetches from the newest post with a limit ten above the
                        // current row count, and that count includes ad rows. For example, 25
                        // posts show as 27 rows, so the next load asks for up to 37 posts.
                        objectQuery.setLimit(_adapter.getItemCount() + 10);
                        objectQuery.findInBackground(new FindCallback<ParseObject>() {
                            @Override
                            public void done(List<ParseObject> secrets, ParseException e) {
                                // ignore the result when the fragment is not resumed, but close
                                // a dialog shown meanwhile
                                if (getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) {
                                    _dialog.dismissAllowingStateLoss();
                                    return;
                                }

                                // On success the whole list is replaced. On failure the current
                                // rows stay, and only the dialog and the refresh spinner are
                                // cleared.
                                _dialog.dismiss();
                                if (_swipeRefresh.isRefreshing()) {
                                    _swipeRefresh.setRefreshing(false);
                                }

                                if (e == null) {
                                    _adapter.setItems(secrets);
                                    // Only refresh loads jump to the top; loads for more posts
                                    // keep the scroll position.
                                    if (isScrollTop)
                                        _linearLayoutManager.scrollToPosition(0);
                                }
                            }
                        });
                    }
                });
            }
        });
    }
}
