/*
 * Shows a paged feed of visible "Secret" posts whose tags field equals feedTag(), with hash tab
 * filters, pull-to-refresh, endless scrolling, a button for writing a post and tap-to-open
 * details. onCreateView wires the views and builds the first adapter through
 * refreshListWithFilter. Each tab click calls refreshListWithFilter again with a new sort field
 * and time flag, which replaces the adapter in newestTopicAdapter. The refresh, scroll and item
 * listeners read that field when they fire, so they always act on the current adapter. The list
 * position is saved in onPause and restored in onViewCreated when the view is rebuilt.
 */
package bravira.myapplication;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.gc.materialdesign.views.ButtonFloat;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import bravira.myapplication.custom.HashTab;
import bravira.myapplication.custom.ParseQueryAdapter;

public class SocialFragment  extends Fragment {

    View rootView;
    /**
     * Replaced by every refreshListWithFilter call, so any page loaded by the earlier adapter is
     * dropped with it.
     */
    private CustomAdapter newestTopicAdapter;
    List<Object> result;
    /**
     * Null until the first onPause, so a freshly created fragment starts at the top of the list.
     */
    Parcelable state;
    private ListView listView;
    ParseObject haha;
    ArrayList<String> ignore_tags_arr = new ArrayList<String>();
    HashTab hashTab;
    HashTab.HashTabOnClickInterface hashTabOnClickInterface;
    SwipeRefreshLayout swipeLayout;

    @Override
    public void onPause(){
        // Saved here because the view can be destroyed while the fragment instance, and this field
        // with it, stays alive.
        state=listView.onSaveInstanceState();
        super.onPause();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onViewCreated runs after onCreateView has returned, so the adapter already exists; the
        // saved position is applied only after the adapter is attached.
        listView.setAdapter(newestTopicAdapter);
        if (state!=null){
            listView.onRestoreInstanceState(state);
        }
    }


    /**
     * Tag of the posts listed; FeelingFragment and FunFragment list theirs.
     */
    String feedTag() {
        return "SOCIAL";
    }

    ButtonFloat addPostButton;
    ParseQueryAdapter.QueryFactory<ParseObject> factory;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.activity_main, container, false);

        //Filter Tags
        ignore_tags_arr.add("FEELING");
        ignore_tags_arr.add("FUN");

        /*
        Hash tag tab bar
         */
        hashTabOnClickInterface = new HashTab.HashTabOnClickInterface() {
            @Override
            public void onTabClick(String orderBy, boolean onlyRecent) {
                // The tab's onlyRecent flag becomes isTrend, which limits the query to posts
                // created since the cut-off time.
                refreshListWithFilter(orderBy,onlyRecent);
            }
        };
        hashTab = new HashTab(rootView,hashTabOnClickInterface);
        hashTab.initHashTabBar();

        /**
         * Pull to refresh
         */
        swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is hidden right after loadObjects is called, not when the reload
                // ends.
                newestTopicAdapter.loadObjects();
                swipeLayout.setRefreshing(false);
            }
        });
        swipeLayout.setColorScheme(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // Must be assigned before refreshListWithFilter runs, which calls setAdapter on it.
        listView = (ListView) rootView.findViewById(R.id.listView);


        // Initial list is newest by updatedAt with no time limit. This must come after listView is
        // assigned, because refreshListWithFilter sets its adapter.
        refreshListWithFilter("updatedAt", false);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            public void onScrollStateChanged(AbsListView paramAbsListView, int scrollState) {
                // With 25 rows, count minus threshold is 24, so the next page is requested only
                // once the list stops scrolling with row 24, the last one, visible.
                int threshold = 1;
                int count = listView.getCount();
                if (scrollState == SCROLL_STATE_IDLE)
                {
                    if (listView.getLastVisiblePosition() >= count - threshold)
                    {
                        // Load the next page once the end of the list is reached
                        newestTopicAdapter.loadNextPage();

                    }
                }
            }

            public void onScroll(AbsListView paramAbsListView, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount)
            {
                /**
                 * Refresh only when scroll the top
                 */
                int topRowVerticalPosition =
                        (listView == null || listView.getChildCount() == 0) ?
                                0 : listView.getChildAt(0).getTop();
                // Pull-to-refresh is allowed only at the very top, so a downward drag in mid-list
                // scrolls the list instead of reloading it.
                swipeLayout.setEnabled((firstVisibleItem == 0 && topRowVerticalPosition >= 0));
            }
        });
        listView.setAdapter(newestTopicAdapter);

        addPostButton = (ButtonFloat) rootView.findViewById(R.id.buttonFloat1);
        addPostButton.setBackgroundResource(R.drawable.newpost);
        addPostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Users who are not logged in are sent to SplashActivity instead of the post
                // editor.
                if (ParseUser.getCurrentUser() != null)
                {
                    Intent addPost = new Intent(getActivity(), CreatePostActivity.class);
                    startActivity(addPost);
                } else {
                    Intent mainPage = new Intent(getActivity(), SplashActivity.class);
                    startActivity(mainPage);
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // The position comes straight from the ListView and is looked up in the adapter
                // held now.
                ParseObject post = newestTopicAdapter.getItem(position);
                Log.d("G8G", "ppp : " + post);

                show(post);

            }
        });
        // Both lists are recreated on each onCreateView call.
        postLikedArr = new ArrayList<>();
        postHatedArr = new ArrayList<>();
        return rootView;
    }

    void show(ParseObject post) {

        // Only the post's objectId is sent, under the "ObjectID" extra.
        Intent seeProduct = new Intent(getActivity(), ShowSecretActivity.class);

        seeProduct.putExtra("ObjectID", post.getObjectId());
        Log.d("G9G", "ggggg : " + post.getObjectId());
        startActivity(seeProduct);

    }

    List<Object> postLikedArr;
    List<Object> postHatedArr;

    public void refreshListWithFilter(String orderBy, final boolean isTrend) {
        // orderBy and isTrend are captured here, so every query this factory creates uses the
        // filter chosen when it was built.
        ParseQueryAdapter.QueryFactory<ParseObject> factory = new ParseQueryAdapter.QueryFactory<ParseObject>() {
            @Override
            public ParseQuery create() {

                // The cut-off is 08:00 two days before today. For example, on day D at any hour,
                // it is set to 08:00 on day D and then moved back to 08:00 on day D-2.
                Calendar c = new GregorianCalendar();
                c.set(Calendar.HOUR_OF_DAY, 8); //anything 0 - 23
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
                c.add(Calendar.DATE,-2);
                Date startTime = c.getTime();

                final ParseQuery<ParseObject> query = new ParseQuery("Secret");
                if(isTrend){
                    query.whereGreaterThanOrEqualTo("createdAt",startTime);
                }
                // Besides the tag, hidden posts are left out and results are sorted newest-first
                // on the chosen field.
                query.whereEqualTo("tags", feedTag());
                query.whereEqualTo("hidden", false);
                query.orderByDescending(orderBy);
                // Each page holds at most 10 posts; loadNextPage from the scroll listener requests
                // further ones.
                query.setLimit(10);
                return query;
            }
        };
        newestTopicAdapter = new CustomAdapter(getActivity(), factory);
        listView.setAdapter(newestTopicAdapter);
    }



}
