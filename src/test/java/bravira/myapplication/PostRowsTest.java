/*
 * Robolectric tests for the post rows of the legacy list screens: the tag grid, the home feed,
 * notifications and my posts. One test lays each row out inside its list and checks that the
 * post's white text falls within its picture. The other binds rows through the adapter with a
 * reused view, shares posts, and makes likes fail. position finds a post's row, whether the item
 * is the post itself or an Activity row pointing at it. Both row paths poll with the main looper
 * idled for 50 ms until the picture counts as loaded.
 */
package bravira.myapplication;

import static bravira.myapplication.LegacyHomeTest.tagged;
import static bravira.myapplication.ShowSecretTest.id;
import static bravira.myapplication.ShowSecretTest.newPost;
import static bravira.myapplication.ShowSecretTest.resId;
import static bravira.myapplication.ShowSecretTest.uploadPicture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.parse.ParseFile;
import com.parse.ParseObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.time.Duration;

import bravira.myapplication.testing.ServerTestCase;

/** The post rows of the legacy screens lay the post's text over its picture, where white text (colour 0) reads. */
public class PostRowsTest extends ServerTestCase {

    /** Position of the row of this post (or of an Activity row about it), or -1. */
    private static int position(AbsListView list, String postId) {
        for (int i = 0; i < list.getCount(); i++) {
            ParseObject item = (ParseObject) list.getItemAtPosition(i);
            // An Activity item carries its post under "secret"; a plain post item is used as is.
            ParseObject post = item.get("secret") instanceof ParseObject ? item.getParseObject("secret") : item;
            if (postId.equals(post.getObjectId())) return i;
        }
        return -1;
    }

    /**
     * The rectangle starts in the view's own coordinates and is moved into the row's, so picture
     * and text can be compared. The row must therefore be a ViewGroup.
     */
    private static Rect bounds(View row, View view) {
        Rect rect = new Rect(0, 0, view.getWidth(), view.getHeight());
        ((ViewGroup) row).offsetDescendantRectToMyCoords(view, rect);
        return rect;
    }

    /** The list's row of the post as the list lays it out: its white text lies within the post's picture. */
    private static TextView textOnPicture(AbsListView list, String postId, int pictureId, int textId) {
        waitFor("row of " + postId, () -> position(list, postId) >= 0);
        int position = position(list, postId);
        // setSelection only asks for the row; it is laid out later. The child index is then the
        // position minus the first visible position.
        list.setSelection(position);
        waitFor("row laid out", () -> position - list.getFirstVisiblePosition() < list.getChildCount()
                && position >= list.getFirstVisiblePosition());
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        View picture = row.findViewById(pictureId);
        TextView text = row.findViewById(textId);
        // Picasso hands its pictures on after a delay: the clock runs on.
        waitFor("picture loaded", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // resId -1 is the value these tests take to mean the picture has been loaded; a
            // rebound plain row must show 0 instead.
            return resId(picture) == -1;
        });
        assertEquals(Color.WHITE, text.getCurrentTextColor());
        Rect under = bounds(row, picture), over = bounds(row, text);
        // The message prints both rectangles. The text rectangle must be non-empty and lie
        // entirely inside the picture's.
        assertTrue(over + " within " + under, !over.isEmpty() && under.contains(over));
        return text;
    }

    @Test
    public void textLiesOnThePictureInTagGridFeedNotificationsAndMyPosts() throws Exception {
        JsonObject me = createUser(unique("me"), "pw123456", null);
        JsonObject other = createUser(unique("other"), "pw123456", null);
        String tag = unique("T");
        JsonObject more = tagged("SOCIAL", tag);
        more.addProperty("image", uploadPicture());
        String postId = newPost(me, unique("post"), more);
        // Someone comments on my post: the cloud code writes my Activity row.
        JsonObject comment = new JsonObject();
        comment.addProperty("secretId", postId);
        comment.addProperty("userId", id(other));
        comment.addProperty("message", "nice");
        comment.add("owner", pointer("_User", id(me)));
        // Called after the users and post exist and before signing in, so the notification list
        // has a row for this post.
        parse("POST", "functions/CommentSaved", comment);
        becomeUser(me);

        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), TagTopicActivity.class).putExtra("tags", tag);
        TagTopicActivity grid = Robolectric.buildActivity(TagTopicActivity.class, intent).setup().get();
        textOnPicture(grid.findViewById(R.id.gridviewx), postId, R.id.imageView5, R.id.textView7);

        NavigationDrawerActivity home = Robolectric.buildActivity(NavigationDrawerActivity.class).setup().get();
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(2).select();
        settle(50);
        ViewPager pager = home.findViewById(R.id.viewPager);
        View social = ((Fragment) pager.getAdapter().instantiateItem(pager, 2)).getView();
        textOnPicture(social.findViewById(R.id.listView), postId, R.id.imageView5, R.id.textView7);

        home.findViewById(R.id.rl_tab_activities).performClick();
        settle(50);
        TextView words = textOnPicture(home.findViewById(R.id.listView2), postId, R.id.imageView8, R.id.textView16);
        // The notification row shows a fixed message rather than the post's own text.
        assertEquals("有人評論咗你嘅帖子", words.getText().toString());

        home.findViewById(R.id.rl_tab_settings).performClick();
        settle(50);
        textOnPicture(home.findViewById(R.id.listView3), postId, R.id.imageView6, R.id.textView11);
    }

    private static View row(AbsListView list, String postId) {
        waitFor("row of " + postId, () -> position(list, postId) >= 0);
        // getView with a null convertView builds a fresh row outside the list's layout.
        return list.getAdapter().getView(position(list, postId), null, list);
    }

    /** The row of a post with a picture, reused for a post without one, shows no picture. */
    private static void reused(AbsListView list, String pictured, String plain, int pictureId) {
        // The plain post is bound first, then the pictured one. Once its picture has loaded, the
        // pictured row is passed back as the convertView for the plain post and must then show
        // none.
        row(list, plain);
        View row = row(list, pictured);
        waitFor("picture loaded", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return resId(row.findViewById(pictureId)) == -1;
        });
        list.getAdapter().getView(position(list, plain), row, list);
        assertEquals(0, resId(row.findViewById(pictureId)));
    }

    @Test
    public void reusedRowsBrokenPictureAndFailedLikes() throws Exception {
        JsonObject me = createUser(unique("me"), "pw123456", null);
        String tag = unique("T");
        JsonObject more = tagged("SOCIAL", tag);
        more.addProperty("image", uploadPicture());
        String pictured = newPost(me, unique("pictured"), more);
        String plain = newPost(me, unique("plain"), tagged("SOCIAL", tag));
        // Bytes that are not an image, saved under a picture name.
        ParseFile notPicture = new ParseFile("pic.png", "no picture".getBytes());
        notPicture.save();
        // This post gets "SOCIAL" without the test's tag, so it is used only in the feed.
        more = tagged("SOCIAL");
        more.addProperty("image", notPicture.getUrl());
        String broken = newPost(me, unique("broken"), more);
        becomeUser(me);

        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), TagTopicActivity.class).putExtra("tags", tag);
        TagTopicActivity grid = Robolectric.buildActivity(TagTopicActivity.class, intent).setup().get();
        reused(grid.findViewById(R.id.gridviewx), pictured, plain, R.id.imageView5);

        NavigationDrawerActivity home = Robolectric.buildActivity(NavigationDrawerActivity.class).setup().get();
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(2).select();
        settle(50);
        ViewPager pager = home.findViewById(R.id.viewPager);
        AbsListView feed = ((Fragment) pager.getAdapter().instantiateItem(pager, 2)).getView().findViewById(R.id.listView);
        // Shared without picture: a post whose picture does not decode (to null, as on a device), and one without.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // Sharing either post must still open a chooser. getNextStartedActivity consumes each
        // intent, so the second round waits for a new one.
        for (String postId : new String[]{broken, plain}) {
            row(feed, postId).findViewById(R.id.iv_share).performClick();
            waitFor("chooser", () -> shadowOf(home).peekNextStartedActivity() != null);
            assertEquals(Intent.ACTION_CHOOSER, shadowOf(home).getNextStartedActivity().getAction());
        }
        // The row is taken before the post is deleted, so its taps act on a post the server no
        // longer has.
        View row = row(feed, broken);
        // The post was deleted meanwhile: like and dislike fail, and can be tried again.
        parse("DELETE", "classes/Secret/" + broken, null);
        for (int id : new int[]{R.id.iv_like, R.id.iv_dislike}) {
            row.findViewById(id).performClick();
            // Each button must come back enabled after its failed request.
            waitFor("usable again", () -> row.findViewById(id).isEnabled());
        }

        home.findViewById(R.id.rl_tab_settings).performClick();
        settle(50);
        // The my-posts list runs the same reuse check with its own picture view.
        reused(home.findViewById(R.id.listView3), pictured, plain, R.id.imageView6);
    }
}
