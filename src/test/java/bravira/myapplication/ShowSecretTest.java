/*
 * Drives ShowSecretActivity under Robolectric against the Parse server that ServerTestCase
 * provides. Each test seeds rows through the REST helpers (createUser, createObject, parse,
 * query), opens the screen with the ObjectID and mypost extras, and taps its views. It then checks
 * both what the screen shows and the server rows those taps changed. Before each test the users()
 * method creates an author and a reader and signs in as the reader, so most tests act on another
 * user's post. open() returns only after the post text and the follow label have loaded, and the
 * taps that follow rely on that.
 */
package bravira.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.test.core.app.ApplicationProvider;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.parse.ParseFile;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import bravira.myapplication.testing.ServerTestCase;

/** The legacy post detail screen (ShowSecretActivity), opened as the feeds open it. */
public class ShowSecretTest extends ServerTestCase {
    /**
     * Author of the posts under test, created fresh for each test with a unique name so earlier
     * rows on the shared server never match.
     */
    private JsonObject owner;
    /**
     * The reader, signed in before each test. The likes and hates arrays on its _User row are what
     * mine() reads back.
     */
    private JsonObject me;

    @Before
    public void users() throws Exception {
        // Both users share one password, and likeAndHateStayUsableWhenTheyFail uses it to log the
        // reader back in.
        owner = createUser(unique("owner"), "pw123456", null);
        me = createUser(unique("me"), "pw123456", null);
        // Makes the reader the current Parse user, so taps in the activity act as someone other
        // than the post's author.
        becomeUser(me);
    }

    /** A PNG uploaded as a Parse file; answers its URL. */
    static String uploadPicture() throws Exception {
        // A blank 40x30 RGB image is enough, because the tests only check that some bitmap is
        // displayed and that the shared file is not empty.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        ParseFile file = new ParseFile("pic.png", png.toByteArray());
        // Saves synchronously, so the URL read next belongs to a file already stored on the
        // server.
        file.save();
        return file.getUrl();
    }

    /**
     * Reads the objectId field that the REST helpers return for a created or fetched row.
     */
    static String id(JsonObject row) {
        return row.get("objectId").getAsString();
    }

    static JsonObject where(String key, String value) {
        // A one-key JSON object. It serves both as a query constraint for query() and as the
        // starting body of new rows.
        JsonObject where = new JsonObject();
        where.addProperty(key, value);
        return where;
    }

    /** A visible post by this user, with these fields over the defaults; answers its id. */
    static String newPost(JsonObject user, String text, JsonObject more) {
        // The post starts from its text. Every counter is then set to 0 and hidden to false. For
        // example, more {likes:5, hates:2} gives a post whose like label first shows 5.
        JsonObject post = where("secret", text);
        post.add("user", pointer("_User", id(user)));
        for (String counter : new String[]{"likes", "hates", "comments", "colorIndex"}) post.addProperty(counter, 0);
        post.addProperty("hidden", false);
        // JsonObject.add replaces an existing key, so the values in more win over the defaults set
        // above.
        if (more != null) more.entrySet().forEach(e -> post.add(e.getKey(), e.getValue()));
        return id(createObject("Secret", post));
    }

    static String text(Activity activity, int id) {
        // Current text of a TextView looked up by id in the activity's layout.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The drawable resource an image view shows (-1: a loaded bitmap, 0: none). */
    static int resId(View view) {
        ImageView image = (ImageView) view;
        // The shadow records which resource a drawable was inflated from. A bitmap set from a
        // loaded picture has no resource and reports -1.
        return image.getDrawable() == null ? 0 : shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    private ShowSecretActivity open(String postId, boolean mine) {
        // The two extras are the ones the feeds pass. setup() runs the activity through create,
        // start and resume before the wait.
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), ShowSecretActivity.class);
        intent.putExtra("ObjectID", postId).putExtra("mypost", mine);
        ShowSecretActivity activity = Robolectric.buildActivity(ShowSecretActivity.class, intent).setup().get();
        // The post text and the follow label load separately. Waiting for both means the current
        // user's follow state is known before any tap.
        waitFor("post and follow state", () -> text(activity, R.id.textView20).length() > 0
                && text(activity, R.id.tv_follow).matches("\\+ Follow|Followed"));
        return activity;
    }

    private String mine(String field) {
        // Fetches the reader's row afresh from the server each time, so a value the activity
        // changed moments ago is what gets compared.
        JsonObject user = getObject("_User", id(me));
        // Returns "[]" when the field is absent, so an array that was never set and one that was
        // emptied compare the same.
        return user.has(field) ? user.get(field).toString() : "[]";
    }

    private void click(Activity activity, int id, int textId, String expected) {
        // The label can change after the click returns, so the expected text is polled rather than
        // asserted at once.
        activity.findViewById(id).performClick();
        waitFor(expected, () -> text(activity, textId).equals(expected));
    }

    @Test
    public void likeHateAndFollowToggle() {
        // Starting at 5 likes and 2 hates makes each tap's +1, and the later -1, visible as
        // distinct numbers.
        JsonObject counts = new JsonObject();
        counts.addProperty("likes", 5);
        counts.addProperty("hates", 2);
        String postId = newPost(owner, unique("post"), counts);
        ShowSecretActivity activity = open(postId, false);
        // On first render the count carries a trailing space. After a tap the expected texts below
        // are bare numbers.
        assertEquals("5 ", text(activity, R.id.tv_like));
        click(activity, R.id.rl_like, R.id.tv_like, "6");
        click(activity, R.id.rl_hate, R.id.tv_hate, "3");
        click(activity, R.id.tv_follow, R.id.tv_follow, "Followed");
        JsonObject post = getObject("Secret", postId);
        // The server counters are now 5+1 and 2+1.
        assertEquals(6, post.get("likes").getAsInt());
        assertEquals(3, post.get("hates").getAsInt());
        // The post id lands in both arrays of the reader, so in this screen like and hate do not
        // cancel each other.
        assertEquals("[\"" + postId + "\"]", mine("likes"));
        assertEquals("[\"" + postId + "\"]", mine("hates"));
        // Following writes a Subscribe row for this post whose subscribers array holds the
        // reader's id.
        JsonArray subscribe = query("Subscribe", where("secretId", postId));
        assertEquals("[\"" + id(me) + "\"]", subscribe.get(0).getAsJsonObject().get("subscribers").toString());

        // The next visit shows my state; every toggle goes back.
        ShowSecretActivity again = open(postId, false);
        assertEquals("Followed", text(again, R.id.tv_follow));
        // The selected drawables show that the post id was found in the reader's likes and hates
        // arrays.
        waitFor("liked and hated", () -> resId(again.findViewById(R.id.iv_like)) == R.drawable.btn_like_selected
                && resId(again.findViewById(R.id.iv_hate)) == R.drawable.btn_dislike_selected);
        // Each second tap reverses the first: 6 back to 5, 3 back to 2, Followed back to + Follow.
        click(again, R.id.rl_like, R.id.tv_like, "5");
        click(again, R.id.rl_hate, R.id.tv_hate, "2");
        click(again, R.id.tv_follow, R.id.tv_follow, "+ Follow");
        // The like control is enabled again once its round trip has finished.
        assertTrue(again.findViewById(R.id.rl_like).isEnabled());
        post = getObject("Secret", postId);
        assertEquals(5, post.get("likes").getAsInt());
        assertEquals(2, post.get("hates").getAsInt());
        // Both arrays end empty or absent, and mine() reports either case as [].
        assertEquals("[][]", mine("likes") + mine("hates"));
        subscribe = query("Subscribe", where("secretId", postId));
        // Unfollowing empties the same Subscribe row instead of deleting it or adding a second
        // row.
        assertEquals(1, subscribe.size());
        assertEquals("[]", subscribe.get(0).getAsJsonObject().get("subscribers").toString());
    }

    private static int heart(ListView list, int row) {
        // Binds a fresh row view, so the icon reflects the adapter's current data rather than a
        // view drawn earlier.
        return resId(list.getAdapter().getView(row, null, list).findViewById(R.id.imageView4));
    }

    @Test
    public void commentAndLikeAComment() {
        String postId = newPost(owner, unique("post"), null);
        // Seeds one comment by the author, which gives the list a row to like and a chat icon to
        // tap.
        JsonObject theirs = where("message", "hello");
        theirs.addProperty("secretId", postId);
        theirs.add("user", pointer("_User", id(owner)));
        String theirsId = id(createObject("Comment", theirs));
        ShowSecretActivity activity = open(postId, false);
        ListView list = activity.findViewById(R.id.list_view);
        // The count is two once the author's comment is listed. Comment rows are read from
        // position 1, so position 0 holds another item.
        waitFor("their comment", () -> list.getAdapter().getCount() == 2);

        activity.findViewById(R.id.iv_comment).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Pressing the positive button while the text field is still empty only shows a toast, and
        // nothing is saved.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("請輸入文字", ShadowToast.getTextOfLatestToast());
        String message = unique("nice ");
        ((TextView) dialog.getCustomView().findViewById(R.id.editText4)).setText(message);
        // With text entered, the comment is saved and appended, which brings the count to 3 with
        // the new row at position 2.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor("my comment listed", () -> list.getAdapter().getCount() == 3);
        assertEquals(message, ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.textView2)).getText().toString());
        JsonObject where = where("secretId", postId);
        where.add("user", pointer("_User", id(me)));
        // Finds the reader's comment by post id and author pointer. Its owner field must point at
        // the post's author.
        JsonObject saved = query("Comment", where).get(0).getAsJsonObject();
        assertEquals(message, saved.get("message").getAsString());
        assertEquals(id(owner), saved.getAsJsonObject("owner").get("objectId").getAsString());
        // The post's comments counter rises to 1 asynchronously, so it is polled.
        waitFor("counted", () -> getObject("Secret", postId).get("comments").getAsInt() == 1);
        // CommentSaved tells the owner.
        where = where("secretId", postId);
        where.addProperty("userId", id(owner));
        // Exactly one Activity row for this post, addressed to the author.
        assertEquals(1, query("Activity", where).size());

        // Tapping the heart on the author's comment adds the reader's id to its likesUsers, shows
        // the red heart, and sets the count label to 1.
        list.getAdapter().getView(1, null, list).findViewById(R.id.imageView4).performClick();
        waitFor("liked comment", () -> heart(list, 1) == R.drawable.heart_icon_comment_red);
        assertEquals("1 ", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.textView4)).getText().toString());
        assertEquals("[\"" + id(me) + "\"]", getObject("Comment", theirsId).get("likesUsers").toString());
        // A second tap undoes the like: the heart turns black and the likes counter returns to 0.
        list.getAdapter().getView(1, null, list).findViewById(R.id.imageView4).performClick();
        waitFor("unliked comment", () -> heart(list, 1) == R.drawable.heart_icon_comment_black);
        assertEquals(0, getObject("Comment", theirsId).get("likes").getAsInt());

        // Having commented, the chat icon on their comment adds them to my contacts.
        list.getAdapter().getView(1, null, list).findViewById(R.id.imageView9).performClick();
        // One Contacts row for the author, carrying the author's username.
        waitFor("contact saved", () -> query("Contacts", where("userID", id(owner))).size() == 1);
        assertEquals(owner.get("username"), query("Contacts", where("userID", id(owner))).get(0).getAsJsonObject().get("username"));
    }

    @Test
    public void likeAndHateStayUsableWhenTheyFail() throws Exception {
        String postId = newPost(owner, unique("post"), null);
        // Both the like and the hate control go through the same two failing cases.
        int[] buttons = {R.id.rl_like, R.id.rl_hate};
        // Signed out, the taps do nothing.
        ParseUser.logOut();
        // With no current user the activity is built directly, without mypost. Only the post text
        // is awaited, not the follow label that open() also waits for.
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), ShowSecretActivity.class).putExtra("ObjectID", postId);
        ShowSecretActivity out = Robolectric.buildActivity(ShowSecretActivity.class, intent).setup().get();
        waitFor("post", () -> text(out, R.id.textView20).length() > 0);
        for (int id : buttons) {
            out.findViewById(id).performClick();
            // Checked right after the tap: a tap that does nothing must not leave the control
            // disabled.
            assertTrue(out.findViewById(id).isEnabled());
        }
        // The post was deleted meanwhile: the taps fail, and can be tried again.
        ParseUser.logIn(me.get("username").getAsString(), "pw123456");
        ShowSecretActivity activity = open(postId, false);
        // The row is deleted through REST after the screen has loaded, so the taps that follow act
        // on a post that is gone.
        parse("DELETE", "classes/Secret/" + postId, null);
        for (int id : buttons) {
            activity.findViewById(id).performClick();
            // The control may be disabled while the request is running. It must come back enabled
            // after the failure.
            waitFor("usable again", () -> activity.findViewById(id).isEnabled());
        }
        // Both labels keep their first-render form, "0 " with the trailing space, because the
        // failed taps never rewrote them.
        assertEquals("0 0 ", text(activity, R.id.tv_like) + text(activity, R.id.tv_hate));
    }

    private static Menu menu(ShowSecretActivity activity) {
        // A standalone MenuBuilder lets the activity inflate and configure its menu, so item
        // visibility can be checked without a toolbar.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    @Test
    public void reportAnyPostDeleteOnlyOwn() throws Exception {
        String text = unique("post");
        String postId = newPost(owner, text, null);
        ShowSecretActivity activity = open(postId, false);
        // A reader who opened the post with mypost false does not get the delete item.
        assertFalse(menu(activity).findItem(R.id.action_delete).isVisible());
        activity.findViewById(R.id.iv_report).performClick();
        ListView items = ((MaterialDialog) ShadowDialog.getLatestDialog()).getListView();
        // Clicks the third entry (index 2) in the report dialog's list.
        items.performItemClick(items.getAdapter().getView(2, null, items), 2, 2);
        // The label comes from the same flag_items array the app uses, so the expected toast and
        // Flag type do not depend on the wording.
        String label = activity.getResources().getStringArray(R.array.flag_items)[2];
        waitFor("reported", () -> ("已舉報為" + label).equals(ShadowToast.getTextOfLatestToast()));
        // The Flag row records the chosen reason and a copy of the post text.
        JsonObject flag = query("Flag", where("secretId", postId)).get(0).getAsJsonObject();
        assertEquals(label, flag.get("type").getAsString());
        assertEquals(text, flag.get("secretText").getAsString());

        // Signed in as the author and opened with mypost true, the delete item becomes visible.
        becomeUser(owner);
        ShowSecretActivity mine = open(postId, true);
        Menu menu = menu(mine);
        assertTrue(menu.findItem(R.id.action_delete).isVisible());
        // Choosing delete opens a confirmation dialog, and its positive button carries out the
        // deletion.
        mine.onOptionsItemSelected(menu.findItem(R.id.action_delete));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        waitFor("deleted", mine::isFinishing);
        assertEquals("已刪除帖子", ShadowToast.getTextOfLatestToast());
        // Deletion sets hidden on the row. The row stays on the server and can still be fetched.
        assertTrue(getObject("Secret", postId).get("hidden").getAsBoolean());
    }

    @Test
    public void pictureShareAndVoiceClip() throws Exception {
        // Every media source reports a 3000 ms duration to the shadow player, so a clip can run to
        // its end in looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        JsonObject media = where("image", uploadPicture());
        // The audio URL needs no real file, because the shadow player answers it from the info
        // provider above.
        media.addProperty("audio", SERVER + "parse/files/myapplication/clip.m4a");
        ShowSecretActivity activity = open(newPost(owner, unique("post"), media), false);
        // rl_sub_menu becoming visible is the sign that the picture has loaded.
        waitFor("picture shown", () -> activity.findViewById(R.id.rl_sub_menu).getVisibility() == View.VISIBLE);
        // -1 shows the image view holds a loaded bitmap and not a resource.
        assertEquals(-1, resId(activity.findViewById(R.id.imageView2)));

        activity.findViewById(R.id.iv_share).performClick();
        // Share goes through a chooser. The chooser wraps an ACTION_SEND whose stream is a local
        // file that must hold the picture's bytes.
        waitFor("chooser", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(new File(stream.getPath()).length() > 0);

        ImageView play = activity.findViewById(R.id.imageButton);
        assertEquals(View.VISIBLE, play.getVisibility());
        // Each tap toggles the button: play to pause, then back to play.
        play.performClick();
        assertEquals(R.drawable.pause, resId(play));
        play.performClick();
        assertEquals(R.drawable.play, resId(play));
        // Played again and left for 4 s of looper time, past the 3 s clip. The button must return
        // to play on completion.
        play.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(R.drawable.play, resId(play));
    }
}
