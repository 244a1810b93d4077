/*
 * Exercises the home screen's topic pages inside MainActivity against the Parse server. Each test
 * creates an enabled topic with a unique tag and posts carrying that tag. It then opens
 * MainActivity, taps the topic in the action bar's horizontal picker, and drives that
 * TagPageFragment's RecyclerView. Topic ids from newTopic are kept in a static list and disabled
 * after each test. Rows are read through holder(), which scrolls to a position and waits until it
 * is bound, because RecyclerView binds only visible rows. The tests cover filtering, paging with
 * ad rows, pull-to-refresh, card likes, reloads while the screen is away, and the shared audio
 * player.
 */
package bravira.myapplication.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import bravira.myapplication.MainActivity;
import bravira.myapplication.PostDetail.DiscussDetailActivity;
import bravira.myapplication.R;
import bravira.myapplication.home.adapter.HorizontalPickerAdapter;
import bravira.myapplication.testing.ServerTestCase;

public class HomeTest extends ServerTestCase {
    /**
     * Static because newTopic is static. Cleared by disableTopics after every test.
     */
    private static final List<String> TOPIC_IDS = new ArrayList<>();

    /** An enabled topic with a unique tag, disabled after the test to keep the shared picker short. */
    public static String newTopic() {
        String tag = unique("Tag");
        JsonObject topic = new JsonObject();
        topic.addProperty("tag", tag);
        topic.addProperty("enable", true);
        TOPIC_IDS.add(createObject("Topics", topic).get("objectId").getAsString());
        return tag;
    }

    @After
    public void disableTopics() {
        JsonObject off = new JsonObject();
        off.addProperty("enable", false);
        // Only enable is turned off. The topic rows themselves stay on the server.
        for (String id : TOPIC_IDS) parse("PUT", "classes/Topics/" + id, off);
        TOPIC_IDS.clear();
    }

    public static JsonObject user(String prefix) {
        return createUser(unique(prefix), "pw", null);
    }

    public static JsonObject newPost(String tag, JsonObject user, String text) {
        return newPost(tag, user, text, new JsonObject());
    }

    /**
     * Adds text, a one-element tags array, hidden false and the author pointer to the given
     * object. Any other fields the caller already set, such as audio, stay.
     */
    private static JsonObject newPost(String tag, JsonObject user, String text, JsonObject post) {
        post.addProperty("secret", text);
        JsonArray tags = new JsonArray();
        tags.add(tag);
        post.add("tags", tags);
        post.addProperty("hidden", false);
        post.add("user", pointer("_User", user.get("objectId").getAsString()));
        return createObject("Secret", post);
    }

    /** Older posts filling the first page (10 rows), so the list does not load more while a test taps it. */
    private static void fillers(String tag, JsonObject user, int count) {
        // Each filler is created before the post under test, so it is older and sorts below it.
        for (int i = 0; i < count; i++) newPost(tag, user, "filler");
    }

    /** Taps the topic in the home picker and answers its page once it is resumed. */
    public static TagPageFragment openTopic(MainActivity activity, String tag) {
        CustomActionBar bar = activity.findViewById(R.id.custom_actionbar);
        HorizontalPickerAdapter topics = (HorizontalPickerAdapter) bar.getAdapter();
        // A one-slot array lets the lambda record the index it finds.
        int[] found = {-1};
        waitFor("topic " + tag, () -> {
            // The picker fills asynchronously, so the whole adapter is scanned again on every
            // poll.
            for (int i = 0; i < topics.getItemCount(); i++) if (tag.equals(topics.getItem(i).getTag())) found[0] = i;
            return found[0] >= 0;
        });
        int position = found[0];
        // Scrolls first, since a holder only exists for a position that has been laid out.
        bar.scrollToPosition(position);
        waitFor("topic view", () -> bar.findViewHolderForAdapterPosition(position) != null);
        bar.findViewHolderForAdapterPosition(position).itemView.performClick();
        // The page needs a view and the RESUMED state before its list can be read.
        waitFor("page of " + tag, () -> page(activity, tag) != null
                && page(activity, tag).getLifecycle().getCurrentState() == Lifecycle.State.RESUMED);
        return page(activity, tag);
    }

    public static TagPageFragment page(MainActivity activity, String tag) {
        Fragment home = activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment);
        // Pages are children of the home fragment. A page matches by the tag in its arguments, and
        // pages without a view are skipped.
        for (Fragment f : home.getChildFragmentManager().getFragments()) {
            if (f instanceof TagPageFragment && f.getView() != null
                    && tag.equals(f.getArguments().getString("com.signal.heart.bundle.key.home.tag"))) {
                return (TagPageFragment) f;
            }
        }
        return null;
    }

    public static RecyclerView list(TagPageFragment page) {
        return page.getView().findViewById(R.id.player_container);
    }

    public static String cardText(RecyclerView list, int position) {
        return ((TextView) holder(list, position).itemView.findViewById(R.id.feeds_card_text)).getText().toString();
    }

    private static RecyclerView.ViewHolder holder(RecyclerView list, int position) {
        // Scrolling binds the row only on a later layout pass, so the holder is polled.
        list.scrollToPosition(position);
        waitFor("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void tagPageListsItsPostsWithoutBlockedUsers() throws Exception {
        JsonObject other = user("author");
        JsonObject blocked = user("blocked");
        JsonObject fields = new JsonObject();
        // The reader's blocklist holds the blocked user's id, which keeps that user's post off the
        // page.
        fields.add("blocklist", new JsonArray());
        fields.getAsJsonArray("blocklist").add(blocked.get("objectId"));
        JsonObject me = createUser(unique("reader"), "pw", fields);
        String tag = newTopic();
        newPost(tag, other, "first");
        newPost(tag, blocked, "blocked post");
        // Same author under another tag, which must not appear.
        newPost(unique("Tag"), other, "other tag");
        newPost(tag, me, "second");
        becomeUser(me);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = list(openTopic(activity, tag));
        // Two posts remain, and the newest, second, comes first.
        waitFor("posts", () -> list.getAdapter().getItemCount() == 2);
        assertEquals("second", cardText(list, 0));
        assertEquals("first", cardText(list, 1));
    }

    @Test
    public void aReloadWhileTheHomeIsAwayLeavesNoLoadingDialog() throws Exception {
        JsonObject me = user("away");
        String tag = newTopic();
        becomeUser(me);
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        TagPageFragment page = openTopic(home.get(), tag);
        // The page's private loading dialog, read by reflection to check that it is not left
        // showing.
        DialogFragment loading = ReflectionHelpers.getField(page, "_dialog");
        settle(2000);
        // Paused (another screen in front), then stopped: the empty list reloads each time.
        home.pause();
        home.get().sendBroadcast(new Intent("com.bravira.action.reloadpost"));
        settle(2000);
        assertTrue(loading.getDialog() == null || !loading.getDialog().isShowing());
        home.stop();
        home.get().sendBroadcast(new Intent("com.bravira.action.reloadpost"));
        settle(2000);
        // Back in front after the stop and a second reload, the dialog must still not be showing.
        home.start().resume();
        assertTrue(loading.getDialog() == null || !loading.getDialog().isShowing());
    }

    private static int icon(View card, int id) {
        // The resource id the shadow recorded for the image view's drawable.
        return shadowOf(((ImageView) card.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** A finger pulling the list down from its top, then letting go. */
    private static void pullDown(SwipeRefreshLayout swipe) {
        // One timestamp serves all events. The finger moves down from y 20 to 900 in 20-pixel
        // steps, then lifts at 900.
        long t = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 40; y <= 900; y += 20) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 900, 0));
        // Robolectric draws no frames, so the spinner's settle animation is ended here as a frame would.
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(swipe, "mCircleView"), "onAnimationEnd");
    }

    @Test
    public void loadMoreAndRefreshKeepAnAdEveryTenthRow() throws Exception {
        JsonObject me = user("pager");
        String tag = newTopic();
        List<String> newestFirst = new ArrayList<>();
        // Inserting at index 0 leaves the list in the order the page shows, so get(0) is post 22
        // and get(10) is post 12.
        for (int i = 0; i < 23; i++) newestFirst.add(0, newPost(tag, me, "post " + i).get("objectId").getAsString());
        becomeUser(me);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TagPageFragment page = openTopic(activity, tag);
        RecyclerView list = list(page);
        // The first page holds 10 rows.
        waitFor("first page", () -> list.getAdapter().getItemCount() == 10);
        // Scrolling to the last row makes the page load more.
        list.scrollToPosition(9);
        // 22 rows are 20 posts plus ad rows at 10 and 20. Posts 2, 1 and 0 are not loaded yet.
        waitFor("more posts", () -> list.getAdapter().getItemCount() == 22);
        assertTrue(holder(list, 10) instanceof HolderHomeAdview);
        assertTrue(holder(list, 20) instanceof HolderHomeAdview);
        // Traced: rows 0 to 9 are posts 22 down to 13, row 10 an ad, rows 11 to 19 posts 12 down
        // to 4, row 20 an ad, and row 21 post 3.
        assertEquals("post 12", cardText(list, 11));
        assertEquals("post 3", cardText(list, 21));

        // Row 11 is post 12, newestFirst.get(10). Tapping it opens DiscussDetailActivity with that
        // post id.
        holder(list, 11).itemView.performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(DiscussDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(newestFirst.get(10), open.getStringExtra(DiscussDetailActivity.BUNDLE_KEY_POST_DETAIL_ID));

        newPost(tag, me, "fresh");
        SwipeRefreshLayout swipe = page.getView().findViewById(R.id.swipe_refresh);
        // Scrolls back to the top so the pull starts from the first row.
        holder(list, 0);
        pullDown(swipe);
        // 26 rows are all 24 posts plus ad rows at 10 and 20, so the refresh keeps as many posts
        // as were loaded and the ad spacing holds.
        waitFor("refreshed list", () -> list.getAdapter().getItemCount() == 26);
        assertEquals("fresh", cardText(list, 0));
        // The spinner has stopped once the reload has finished.
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void likeAndHateOnACardReachTheUserAndThePost() throws Exception {
        JsonObject me = user("liker");
        String tag = newTopic();
        JsonObject author = user("author");
        // Nine fillers and the likeable post fill exactly one 10-row page, so no load-more runs.
        // The newest post, the likeable one, is row 0.
        fillers(tag, author, 9);
        String id = newPost(tag, author, "likeable").get("objectId").getAsString();
        becomeUser(me);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = list(openTopic(activity, tag));
        waitFor("posts", () -> list.getAdapter().getItemCount() == 10);
        View card = holder(list, 0).itemView;
        String userId = me.get("objectId").getAsString();

        // {button, count, icon when on}; each is tapped on, then off again.
        int[][] views = {{R.id.feeds_card_like, R.id.feeds_card_like_count, R.drawable.btn_like_selected},
                {R.id.feeds_card_hate, R.id.feeds_card_hate_count, R.drawable.btn_dislike_selected}};
        // Steps 0 and 1 tap like on and off, and steps 2 and 3 do the same for hate.
        for (int i = 0; i < 4; i++) {
            String field = i < 2 ? "likes" : "hates";
            int[] v = views[i / 2];
            boolean on = i % 2 == 0;
            card.findViewById(v[0]).performClick();
            // The count and icon are asserted right after the tap, with no wait. The server side
            // is polled only afterwards.
            assertEquals(on ? "1" : "0", ((TextView) card.findViewById(v[1])).getText().toString());
            assertEquals(on, icon(card, v[0]) == v[2]);
            // The post counter reads 1 or 0, and the user's array holds the post id only while the
            // button is on.
            waitFor(field + " " + on, () -> String.valueOf(getObject("Secret", id).get(field)).equals(on ? "1" : "0")
                    && String.valueOf(getObject("_User", userId).get(field)).contains(id) == on);
        }
    }

    @Test
    public void playingAClipTakesTheSharedPlayerFromTheOtherCard() throws Exception {
        JsonObject me = user("listener");
        String tag = newTopic();
        // The audio URLs need no real file, because only the player's current item URI is checked.
        String[] clips = {SERVER + "parse/files/myapplication/" + unique("a") + ".m4a",
                SERVER + "parse/files/myapplication/" + unique("b") + ".m4a"};
        // 7 fillers, 2 voice posts and one silent post fill one page. Newest first, the silent
        // post is row 0, clip b row 1, and clip a row 2.
        fillers(tag, me, 7);
        for (String clip : clips) {
            JsonObject audio = new JsonObject();
            audio.addProperty("audio", clip);
            newPost(tag, me, "voice", audio);
        }
        newPost(tag, me, "silent");
        becomeUser(me);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TagPageFragment page = openTopic(activity, tag);
        // The page's player helper is private. Its single ExoPlayer is shared by every card on the
        // page.
        ExoPlayer player = ((PlayerHelper) ReflectionHelpers.getField(page, "_playerHelper")).getPlayer();
        RecyclerView list = list(page);
        waitFor("posts", () -> list.getAdapter().getItemCount() == 10);
        // A post without audio hides its play button.
        assertEquals(View.GONE, holder(list, 0).itemView.findViewById(R.id.feeds_card_play).getVisibility());
        View second = holder(list, 1).itemView;
        View first = holder(list, 2).itemView;
        assertEquals(View.VISIBLE, first.findViewById(R.id.feeds_card_play).getVisibility());
        assertEquals(R.drawable.play, icon(first, R.id.feeds_card_play));

        first.findViewById(R.id.feeds_card_play).performClick();
        assertEquals(R.drawable.pause, icon(first, R.id.feeds_card_play));
        assertEquals(clips[0], player.getCurrentMediaItem().playbackProperties.uri.toString());
        assertTrue(player.getPlayWhenReady());
        // Playing the second card switches the shared player to its clip and resets the first
        // card's icon to play.
        second.findViewById(R.id.feeds_card_play).performClick();
        assertEquals(R.drawable.pause, icon(second, R.id.feeds_card_play));
        assertEquals(R.drawable.play, icon(first, R.id.feeds_card_play));
        assertEquals(clips[1], player.getCurrentMediaItem().playbackProperties.uri.toString());
        // Tapping the playing card again pauses it without changing the current item.
        second.findViewById(R.id.feeds_card_play).performClick();
        assertEquals(R.drawable.play, icon(second, R.id.feeds_card_play));
        assertFalse(player.getPlayWhenReady());

        // Leaving the home tab stops the clip.
        second.findViewById(R.id.feeds_card_play).performClick();
        assertTrue(player.getPlayWhenReady());
        ((ViewGroup) activity.findViewById(R.id.bottom_panel)).getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(player.getPlayWhenReady());
        // The closed page frees its player (and the player's thread).
        waitFor("player released", () -> !player.getPlaybackLooper().getThread().isAlive());
    }
}
