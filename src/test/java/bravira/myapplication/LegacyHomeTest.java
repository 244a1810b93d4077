/*
 * Tests the legacy home screen against the test server, with two fresh users per test and one of
 * them signed in. Posts come from newPost with a tags object built by tagged. home() sets up
 * NavigationDrawerActivity, page() selects a pager tab, and rows(), listing() and tap() read rows
 * as the adapters draw them, wait for a text and click it. The tests cover the topic tabs and
 * their feeds, the sort buttons with refresh and paging, the bottom bar with my posts, the tag
 * grid, and taps made while logged out.
 */
package bravira.myapplication;

import static bravira.myapplication.ShowSecretTest.newPost;
import static bravira.myapplication.ShowSecretTest.resId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import bravira.myapplication.messenger.conversation.ConversationsListFragment;
import bravira.myapplication.notification.NotificationFragment;
import bravira.myapplication.testing.ServerTestCase;

/** The legacy home (NavigationDrawerActivity): topic pager and feeds, bottom bar, my posts; the tag grid. */
public class LegacyHomeTest extends ServerTestCase {
    /**
     * The signed-in user; posts made for this user must be marked as mine.
     */
    private JsonObject me;
    /**
     * A second user whose posts must open with mypost false.
     */
    private JsonObject other;

    @Before
    public void users() throws Exception {
        me = createUser(unique("me"), "pw123456", null);
        other = createUser(unique("other"), "pw123456", null);
        becomeUser(me);
    }

    /**
     * Builds a post's extra fields with a "tags" JSON array in the given order; with no tags the
     * array is empty. Callers add more properties to the returned object, such as hidden, likes or
     * comments.
     */
    static JsonObject tagged(String... tags) {
        JsonObject more = new JsonObject();
        JsonArray array = new JsonArray();
        for (String tag : tags) array.add(tag);
        more.add("tags", array);
        return more;
    }

    /**
     * Returns the controller rather than the activity, so a test can drive pause, resume and
     * destroy later.
     */
    private static ActivityController<NavigationDrawerActivity> home() {
        ActivityController<NavigationDrawerActivity> home = Robolectric.buildActivity(NavigationDrawerActivity.class).setup();
        settle(100);
        return home;
    }

    /** Selects a pager tab as a tap does; answers that page's view. */
    private static View page(NavigationDrawerActivity home, int index) {
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(index).select();
        settle(50);
        // instantiateItem returns the fragment of that page from the pager's adapter, and its view
        // is the page to search.
        ViewPager pager = home.findViewById(R.id.viewPager);
        return ((Fragment) pager.getAdapter().instantiateItem(pager, index)).getView();
    }

    /** Texts of the rows, as the list's adapter draws them. */
    private static List<String> rows(AbsListView list, int textId) {
        List<String> texts = new ArrayList<>();
        // getView with a null convertView builds a fresh row for each position, so rows that are
        // off screen are read as well. The returned list is new, so callers may change it.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    /**
     * Waits for the text because feeds load from the server after the page opens; it returns the
     * list so callers can read or tap it.
     */
    private static AbsListView listing(View page, int listId, int textId, String text) {
        AbsListView list = page.findViewById(listId);
        waitFor("row " + text, () -> rows(list, textId).contains(text));
        return list;
    }

    private static Intent tap(AbsListView list, int textId, String text) {
        // indexOf gives -1 for a missing text; callers tap only texts that listing has already
        // seen.
        int position = rows(list, textId).indexOf(text);
        // The position is passed as both the position and the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // The list's context is its activity, and the intent the row click started is read from
        // that activity's shadow.
        return shadowOf((Activity) list.getContext()).getNextStartedActivity();
    }

    @Test
    public void pagerFeedsListTheirTagsAndOpenPosts() {
        String feeling = unique("feeling"), fun = unique("fun"), social = unique("social"), hidden = unique("hidden");
        newPost(other, feeling, tagged("FEELING"));
        newPost(other, fun, tagged("FUN"));
        String socialId = newPost(other, social, tagged("SOCIAL", "FUN"));
        JsonObject gone = tagged("SOCIAL");
        gone.addProperty("hidden", true);
        newPost(other, hidden, gone);

        NavigationDrawerActivity home = home().get();
        // The banner ad must have started loading once home is shown.
        assertTrue(((AdView) home.findViewById(R.id.adView)).isLoading());
        TabLayout tabs = home.findViewById(R.id.tabs);
        // The three tabs read #FEELING, #FUN and #SOCIAL, in that order.
        assertEquals("#FEELING#FUN#SOCIAL", "" + tabs.getTabAt(0).getText() + tabs.getTabAt(1).getText() + tabs.getTabAt(2).getText());
        assertFalse(rows(listing(page(home, 0), R.id.listView, R.id.textView7, feeling), R.id.textView7).contains(social));
        // The FUN tab shows the social post as well, since that post carries both SOCIAL and FUN.
        listing(page(home, 1), R.id.listView, R.id.textView7, social);
        // The SOCIAL tab shows the social post but neither the FUN-only post nor the hidden SOCIAL
        // one.
        AbsListView list = listing(page(home, 2), R.id.listView, R.id.textView7, social);
        assertFalse(rows(list, R.id.textView7).contains(fun));
        assertFalse(rows(list, R.id.textView7).contains(hidden));

        Intent open = tap(list, R.id.textView7, social);
        assertEquals(ShowSecretActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(socialId, open.getStringExtra("ObjectID"));
        // The post belongs to the other user, so it opens with mypost false.
        assertFalse(open.getBooleanExtra("mypost", false));
    }

    /** The rows that are in mine, in the list's order. */
    private static List<String> own(AbsListView list, List<String> mine) {
        // retainAll keeps the list's order and drops rows written by others; rows() made a fresh
        // list, so the adapter is untouched.
        List<String> shown = rows(list, R.id.textView7);
        shown.retainAll(mine);
        return shown;
    }

    @Test
    public void sortTabsRefreshAndPaging() {
        // Two pages (10 rows each) of my posts, newest first as the newest sort shows them; the most commented
        // one among them. Other SOCIAL posts, earlier ones or those of tests running meanwhile, may come between.
        List<String> mine = new ArrayList<>();
        JsonObject most = tagged("SOCIAL");
        // The comment count is the clock in seconds, a number that grows from run to run, so this
        // post outranks posts saved by earlier runs with the same scheme.
        most.addProperty("comments", (int) (System.currentTimeMillis() / 1000));
        // Each post is inserted at index 0, so mine ends newest first; the post made at step i
        // lands at index 18 - i, which puts the i == 9 post at index 9.
        for (int i = 0; i < 19; i++) {
            mine.add(0, unique(i == 9 ? "most" : "page"));
            newPost(other, mine.get(0), i == 9 ? most : tagged("SOCIAL"));
        }
        String mostCommented = mine.get(9);

        View page = page(home().get(), 2);
        AbsListView list = page.findViewById(R.id.listView);
        // The second sort button must bring the most commented of my posts to the front.
        page.findViewById(R.id.rbtn_2).performClick();
        waitFor("most commented first", () -> own(list, mine).indexOf(mostCommented) == 0);

        // Back on the first sort button, the first page holds 10 rows.
        page.findViewById(R.id.rbtn_1).performClick();
        waitFor("newest list", () -> list.getCount() == 10);
        String newest = unique("newest");
        // This post is made after the page loaded, so it must not show until a refresh.
        newPost(other, newest, tagged("SOCIAL"));
        mine.add(0, newest);
        assertFalse(rows(list, R.id.textView7).contains(newest));
        SwipeRefreshLayout swipe = page.findViewById(R.id.swipe_container);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        assertFalse(swipe.isRefreshing());
        waitFor("refreshed", () -> rows(list, R.id.textView7).contains(newest));
        List<String> shown = own(list, mine);
        // My posts shown must be the newest of mine, in the same order.
        assertEquals(mine.subList(0, shown.size()), shown);

        // The scroll stops on the last row: the next page is appended, my posts run on in order.
        list.setSelection(9);
        settle(50);
        ((AbsListView.OnScrollListener) ReflectionHelpers.getField(list, "mOnScrollListener"))
                .onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor("second page", () -> list.getCount() == 20);
        // Twenty distinct texts mean the second page repeats no row from the first.
        assertEquals(20, new HashSet<>(rows(list, R.id.textView7)).size());
        shown = own(list, mine);
        // More than 10 of mine on screen shows the second page carried on with my posts, still in
        // order.
        assertTrue(shown.size() > 10);
        assertEquals(mine.subList(0, shown.size()), shown);
    }

    /**
     * Clicks a bottom bar tab, checks that its icon now shows the given resource, and returns the
     * fragment that then fills the frame container.
     */
    private static Fragment tab(NavigationDrawerActivity home, int tab, int icon, int iconOn) {
        home.findViewById(tab).performClick();
        settle(50);
        assertEquals(iconOn, resId(home.findViewById(icon)));
        return home.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    @Test
    public void bottomBarSwitchesScreensMyPostsListOnlyMine() {
        String mine = unique("mine");
        String mineId = newPost(me, mine, tagged("FUN"));
        JsonObject gone = tagged("FUN");
        gone.addProperty("hidden", true);
        newPost(me, unique("gone"), gone);
        ActivityController<NavigationDrawerActivity> controller = home();
        NavigationDrawerActivity home = controller.get();
        View pager = home.findViewById(R.id.viewPager);
        // The chat tab hides the topic pager and turns the home icon off.
        assertTrue(tab(home, R.id.rl_tab_chat, R.id.iv_tab_chat, R.drawable.menu_chat_on) instanceof ConversationsListFragment);
        assertEquals(View.GONE, pager.getVisibility());
        assertEquals(R.drawable.menu_home_off, resId(home.findViewById(R.id.iv_tab_home)));
        // The create tab's icon is checked against menu_create, which has no separate on resource.
        assertTrue(tab(home, R.id.rl_tab_create, R.id.iv_tab_create, R.drawable.menu_create) instanceof CreateFragment);
        assertTrue(tab(home, R.id.rl_tab_activities, R.id.iv_tab_activities, R.drawable.menu_activity_on) instanceof NotificationFragment);
        tab(home, R.id.rl_tab_home, R.id.iv_tab_home, R.drawable.menu_home_on);
        assertEquals(View.VISIBLE, pager.getVisibility());

        // My posts lists just the one visible post of mine; the hidden one and other users' posts
        // stay out, so the count is 1.
        View myPosts = tab(home, R.id.rl_tab_settings, R.id.iv_tab_settings, R.drawable.menu_profile_on).getView();
        AbsListView list = listing(myPosts, R.id.listView3, R.id.textView11, mine);
        assertEquals(1, list.getCount());
        Intent open = tap(list, R.id.textView11, mine);
        assertEquals(mineId, open.getStringExtra("ObjectID"));
        assertTrue(open.getBooleanExtra("mypost", false));
        // Coming back from the post stays on my posts.
        controller.pause().resume();
        assertEquals(View.GONE, pager.getVisibility());
        assertEquals(R.drawable.menu_profile_on, resId(home.findViewById(R.id.iv_tab_settings)));
        controller.pause().stop().destroy();
    }

    @Test
    public void tagGridListsTheTagAndMarksOnlyOwnPostsAsMine() {
        String tag = unique("T"), mine = unique("mine"), theirs = unique("theirs");
        JsonObject liked = tagged(tag);
        // The likes count of 3 must appear in the rows' textView6.
        liked.addProperty("likes", 3);
        newPost(me, mine, liked);
        newPost(other, theirs, tagged(tag));
        // A post with a different unique tag must stay out, which leaves exactly 2 rows.
        newPost(other, unique("else"), tagged(unique("T")));

        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), TagTopicActivity.class).putExtra("tags", tag);
        TagTopicActivity activity = Robolectric.buildActivity(TagTopicActivity.class, intent).setup().get();
        assertEquals("#" + tag, activity.getSupportActionBar().getTitle().toString());
        AbsListView grid = listing(activity.getWindow().getDecorView(), R.id.gridviewx, R.id.textView7, theirs);
        assertEquals(2, grid.getCount());
        assertTrue(rows(grid, R.id.textView6).contains("3"));
        // Each default is the opposite of the expected value, so a missing mypost extra fails the
        // check.
        assertTrue(tap(grid, R.id.textView7, mine).getBooleanExtra("mypost", false));
        assertFalse(tap(grid, R.id.textView7, theirs).getBooleanExtra("mypost", true));
    }

    @Test
    public void loggedOutChatOrCreateTapLeavesHomeAsItWas() {
        ParseUser.logOut();
        NavigationDrawerActivity home = home().get();
        // Chat and create each send a logged-out user to SplashActivity and leave home as it was,
        // with the pager and home icon unchanged.
        for (int tab : new int[]{R.id.rl_tab_chat, R.id.rl_tab_create}) {
            home.findViewById(tab).performClick();
            settle(50);
            assertEquals(SplashActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
            assertEquals(View.VISIBLE, home.findViewById(R.id.viewPager).getVisibility());
            assertEquals(R.drawable.menu_home_on, resId(home.findViewById(R.id.iv_tab_home)));
        }
    }
}
