/*
 * Robolectric tests for the post detail screen. Each test first seeds users, a Secret post and
 * Comment rows through the ServerTestCase REST helpers, and may sign a user in. It then opens the
 * screen the way a list would and checks the views. After a tap, it checks what the server now
 * stores. Loading and saving finish later, so those checks go through waitFor or await. The
 * helpers at the bottom build the seed objects and wrap the Robolectric shadows for popups,
 * dialogs and started activities.
 */
package bravira.myapplication.PostDetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.parse.ParseFile;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.time.Duration;

import bravira.myapplication.R;
import bravira.myapplication.messenger.ChatService;
import bravira.myapplication.messenger.chat.ChatActivity;
import bravira.myapplication.testing.ServerTestCase;

/**
 * Every test talks to the server, so names made by unique keep users and posts from clashing
 * between tests.
 */
public class DiscussDetailTest extends ServerTestCase {
    @Test
    public void showsPostWithAuthorAndCommentsPageByPage() throws Exception {
        // The stored age_group "2006" is expected on screen as "06", only its last two digits.
        JsonObject author = person("Female", "2006");
        JsonObject me = login(person(null, null));
        String postId = post(author, 4, 2, null);
        // Twelve comments in all. Once every comment is loaded, the adapter holds one item more
        // than there are comments (1 comment gives 2 items, 12 give 13). So a count of 11 marks
        // the first page only.
        for (int i = 0; i < 11; i++) comment(postId, author, "c" + i);
        comment(postId, me, "mine");

        Activity a = open(postId);
        assertEquals(name(author), text(a, R.id.tv_username));
        assertEquals("06", text(a, R.id.tv_age));
        ImageView gender = a.findViewById(R.id.iv_gender);
        // await rather than waitFor, because the icon arrives as a BitmapDrawable only after
        // delayed main-looper work has run.
        await("gender icon", () -> gender.getDrawable() instanceof BitmapDrawable);
        assertEquals(R.mipmap.ic_female, shadowOf(((BitmapDrawable) gender.getDrawable()).getBitmap()).getCreatedFromResId());
        assertEquals("4", text(a, R.id.tv_like_amount));
        assertEquals("2", text(a, R.id.tv_dislike_amount));
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_message).getVisibility());
        // The post was created without audio fields, so the player stays hidden.
        assertEquals(View.GONE, a.findViewById(R.id.player).getVisibility());
        RecyclerView list = a.findViewById(R.id.recycler_view);
        waitFor("first page", () -> list.getAdapter().getItemCount() == 11);
        View first = row(list, 0);
        assertEquals("c0", text(first, R.id.tv_comment));
        waitFor("commenter", () -> name(author).equals(text(first, R.id.tv_username)));
        // A comment by another user offers a chat button; the viewer's own comment at row 11 hides
        // it as INVISIBLE.
        assertEquals(View.VISIBLE, first.findViewById(R.id.btn_chat).getVisibility());

        // Scrolling to position 10, the end of the first page, is what brings in the second page.
        list.scrollToPosition(10);
        waitFor("next page", () -> list.getAdapter().getItemCount() == 13);
        // Position 11 is the comment created last, so comments are listed in creation order here.
        View mine = row(list, 11);
        assertEquals("mine", text(mine, R.id.tv_comment));
        waitFor("own comment", () -> mine.findViewById(R.id.btn_chat).getVisibility() == View.INVISIBLE);
    }

    @Test
    public void ownPostWithAgeNotToTellShowsNoAgeAndCanBeDeleted() throws Exception {
        // The age "Not to Tell" shows as "--", and on one's own post the message button is
        // INVISIBLE.
        JsonObject me = login(person("Male", "Not to Tell"));
        String postId = post(me, 0, 0, null);
        Activity a = open(postId);
        assertEquals("--", text(a, R.id.tv_age));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.btn_message).getVisibility());

        PopupMenu popup = menu(a);
        // Delete is offered on the viewer's own post; on another user's post it is hidden (see the
        // block test).
        assertTrue(popup.getMenu().findItem(R.id.action_delete).isVisible());
        choose(popup, R.id.action_delete);
        positive();
        // Deleting does not remove the Secret row; it sets hidden to true, and the screen finishes
        // after that.
        waitFor("post hidden", () -> getObject("Secret", postId).get("hidden").getAsBoolean());
        waitFor("screen closed", a::isFinishing);
    }

    @Test
    public void likeAndHateStoreThePostIdOnTheUser() throws Exception {
        // The user is signed in only after the PUT, so the session starts with the post already in
        // both the likes and the hates lists.
        JsonObject me = person(null, null);
        String postId = post(person(null, null), 4, 2, null);
        JsonArray ids = new JsonArray();
        ids.add(postId);
        JsonObject both = new JsonObject();
        both.add("likes", ids);
        // deepCopy gives the hates field its own array instead of a second reference to the likes
        // array.
        both.add("hates", ids.deepCopy());
        parse("PUT", "users/" + id(me), both);
        login(me);
        Activity a = open(postId);
        // The stored state comes back by two queries; the taps wait for both.
        waitFor("stored state", () -> a.findViewById(R.id.btn_like).isActivated()
                && a.findViewById(R.id.btn_dislike).isActivated());

        // Both buttons start activated, so the first tap on each takes the mark off: likes 4 to 3,
        // and hates 2 to 1 below.
        a.findViewById(R.id.btn_like).performClick();
        assertEquals("3", text(a, R.id.tv_like_amount));
        waitFor("like removed", () -> !userList(me, "likes").contains(postId));
        a.findViewById(R.id.btn_dislike).performClick();
        assertEquals("1", text(a, R.id.tv_dislike_amount));
        waitFor("hate removed", () -> !userList(me, "hates").contains(postId));
        a.findViewById(R.id.btn_like).performClick();
        assertEquals("5", text(a, R.id.tv_like_amount));
        waitFor("like stored", () -> userList(me, "likes").contains(postId));

        // A fresh screen reads the marks back from the user, so only the like remains activated.
        Activity again = open(postId);
        waitFor("liked state", () -> again.findViewById(R.id.btn_like).isActivated());
        assertFalse(again.findViewById(R.id.btn_dislike).isActivated());
        // Each button shows its own image (word) for its state.
        assertEquals(R.drawable.btn_like_selected, shadowOf(((ImageView) again.findViewById(R.id.btn_like)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.btn_dislike_unselected, shadowOf(((ImageView) again.findViewById(R.id.btn_dislike)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void sendingACommentSavesItAndNotifiesThePostOwner() throws Exception {
        JsonObject owner = person(null, null);
        JsonObject me = login(person(null, null));
        String postId = post(owner, 0, 0, null);
        Activity a = open(postId);
        View send = a.findViewById(R.id.btn_send);
        // Send stays disabled while the message field is empty.
        assertFalse(send.isEnabled());
        ((EditText) a.findViewById(R.id.et_msg)).setText("hello there");
        send.performClick();

        // One send makes two rows: an Activity pointing at the post owner, and a Comment pointing
        // at the sender.
        waitFor("owner notified", () -> query("Activity", where("secretId", postId)).size() == 1);
        JsonObject activity = query("Activity", where("secretId", postId)).get(0).getAsJsonObject();
        assertEquals(id(owner), activity.getAsJsonObject("user").get("objectId").getAsString());
        JsonArray comments = query("Comment", where("secretId", postId));
        assertEquals(1, comments.size());
        assertEquals(id(me), comments.get(0).getAsJsonObject().getAsJsonObject("user").get("objectId").getAsString());
        RecyclerView list = a.findViewById(R.id.recycler_view);
        // One comment gives two adapter items, and the new message sits at row 0.
        waitFor("comment listed", () -> list.getAdapter().getItemCount() == 2);
        assertEquals("hello there", text(row(list, 0), R.id.tv_comment));
    }

    @Test
    public void messagingTheAuthorOrACommenterOpensTheChat() throws Exception {
        JsonObject author = person(null, null);
        JsonObject commenter = person(null, null);
        login(person(null, null));
        String postId = post(author, 0, 0, null);
        comment(postId, commenter, "talk to me");
        Activity a = open(postId);
        // One-element array so the callback lambda can hand its result back to the test.
        boolean[] chat = new boolean[1];
        // The message buttons are tapped only after the chat service reports a successful login.
        ChatService.getInstance().loginOrRegisterChatService(a, ParseUser.getCurrentUser(), ok -> chat[0] = ok);
        waitFor("chat login", () -> chat[0]);

        a.findViewById(R.id.btn_message).performClick();
        // assertChatStarted consumes the started intent, so the second check sees only the chat
        // opened from the comment row.
        assertChatStarted(a);
        RecyclerView list = a.findViewById(R.id.recycler_view);
        waitFor("comment", () -> list.getAdapter().getItemCount() == 2);
        row(list, 0).findViewById(R.id.btn_chat).performClick();
        assertChatStarted(a);
    }

    @Test
    public void blockingTheAuthorAddsThemToTheBlocklist() throws Exception {
        JsonObject author = person(null, null);
        JsonObject me = login(person(null, null));
        Activity a = open(post(author, 0, 0, null));
        PopupMenu popup = menu(a);
        // Not the viewer's post, so delete is hidden.
        assertFalse(popup.getMenu().findItem(R.id.action_delete).isVisible());
        choose(popup, R.id.action_block_user);
        positive();
        waitFor("screen closed", a::isFinishing);
        // The blocked id must be both in the stored user and in the cached current ParseUser. A
        // reload broadcast must also have gone out, so the lists can refresh.
        assertTrue(userList(me, "blocklist").contains(id(author)));
        assertTrue(ParseUser.getCurrentUser().getList("blocklist").contains(id(author)));
        assertTrue(shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "com.bravira.action.reloadpost".equals(i.getAction())));
    }

    @Test
    public void flaggingThePostSavesTheChosenReason() throws Exception {
        login(person(null, null));
        String postId = post(person(null, null), 0, 0, null);
        Activity a = open(postId);
        choose(menu(a), R.id.action_flag);
        // Flagging opens a MaterialDialog listing the reasons; the test clicks item 2 directly on
        // its ListView.
        ListView reasons = ((MaterialDialog) ShadowDialog.getLatestDialog()).getListView();
        reasons.performItemClick(reasons.getAdapter().getView(2, null, reasons), 2, 2);
        waitFor("flag saved", () -> query("Flag", where("secretId", postId)).size() == 1);
        JsonObject flag = query("Flag", where("secretId", postId)).get(0).getAsJsonObject();
        // The saved Flag holds the reason text from flag_items at the same index, plus a copy of
        // the post's text.
        assertEquals(a.getResources().getStringArray(R.array.flag_items)[2], flag.get("type").getAsString());
        assertEquals(getObject("Secret", postId).get("secret").getAsString(), flag.get("secretText").getAsString());
    }

    @Test
    public void voiceClipIsHandedToThePlayerAndPlayStartsIt() throws Exception {
        login(person(null, null));
        ParseFile clip = new ParseFile("audio.m4a", wav());
        // The file is saved first so it has a URL to store on the post.
        clip.save();
        JsonObject audio = new JsonObject();
        audio.addProperty("hasAudio", true);
        audio.addProperty("audio", clip.getUrl());
        // The audio fields are passed to post(), which adds the owner, text and counters to this
        // same object.
        Activity a = open(post(person(null, null), 0, 0, audio));
        PlayerView view = a.findViewById(R.id.player);
        assertEquals(View.VISIBLE, view.getVisibility());
        Player player = view.getPlayer();
        // The clip URL is handed to the player as its current item, but playback waits for the
        // play button.
        assertEquals(clip.getUrl(), player.getCurrentMediaItem().playbackProperties.uri.toString());
        assertFalse(player.getPlayWhenReady());
        view.findViewById(com.google.android.exoplayer2.ui.R.id.exo_play).performClick();
        assertTrue(player.getPlayWhenReady());
    }

    @Test
    public void signedOutViewerSeesThePostAndItsComments() throws Exception {
        JsonObject author = person(null, null);
        String postId = post(author, 0, 0, null);
        comment(postId, author, "hi");
        Activity a = open(postId);
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_message).getVisibility());
        RecyclerView list = a.findViewById(R.id.recycler_view);
        waitFor("comment", () -> list.getAdapter().getItemCount() == 2);
        View row = row(list, 0);
        waitFor("commenter", () -> name(author).equals(text(row, R.id.tv_username)));
        assertEquals(View.VISIBLE, row.findViewById(R.id.btn_chat).getVisibility());
    }

    @Test
    public void failedLoadSendAndDeleteAreShown() throws Exception {
        JsonObject me = login(person(null, null));
        String error = RuntimeEnvironment.getApplication().getString(R.string.register_error_msg_unknown_reason);
        // This id is never created, so loading fails. The screen shows the unknown-reason toast,
        // removes its "TAG LOAD POST" dialog and finishes.
        Intent unknown = new Intent(RuntimeEnvironment.getApplication(), DiscussDetailActivity.class)
                .putExtra(DiscussDetailActivity.BUNDLE_KEY_POST_DETAIL_ID, unique("no"));
        Activity missing = Robolectric.buildActivity(DiscussDetailActivity.class, unknown).setup().get();
        waitFor("load error", () -> error.equals(ShadowToast.getTextOfLatestToast()) && !dialogShown(missing, "TAG LOAD POST"));
        assertTrue(missing.isFinishing());

        String postId = post(me, 0, 0, null);
        Activity a = open(postId);
        // Signed out elsewhere: the server no longer takes this session.
        String session = query("_Session", where("sessionToken", me.get("sessionToken").getAsString()))
                .get(0).getAsJsonObject().get("objectId").getAsString();
        parse("DELETE", "classes/_Session/" + session, null);
        // Clearing the toasts keeps an earlier error toast from satisfying the next wait.
        ShadowToast.reset();
        ((EditText) a.findViewById(R.id.et_msg)).setText("lost");
        a.findViewById(R.id.btn_send).performClick();
        waitFor("send error", () -> error.equals(ShadowToast.getTextOfLatestToast()) && !dialogShown(a, "SEND MSG"));

        ShadowToast.reset();
        choose(menu(a), R.id.action_delete);
        positive();
        waitFor("delete error", () -> error.equals(ShadowToast.getTextOfLatestToast()));
        // A failed delete leaves the screen open and the post not hidden.
        assertFalse(a.isFinishing());
        assertFalse(getObject("Secret", postId).get("hidden").getAsBoolean());
    }

    // --- helpers ---

    private static boolean dialogShown(Activity a, String tag) {
        // Looks a dialog fragment up by tag; the cast needs the activity to be an
        // AppCompatActivity.
        return ((AppCompatActivity) a).getSupportFragmentManager().findFragmentByTag(tag) != null;
    }

    /**
     * A null gender or age leaves that field off the user; every such user gets the password "pw".
     */
    private static JsonObject person(String gender, String age) {
        JsonObject fields = new JsonObject();
        if (gender != null) fields.addProperty("gender", gender);
        if (age != null) fields.addProperty("age_group", age);
        return createChatUser(unique("dd"), "pw", fields);
    }

    /**
     * Returns the same user so a call can be nested, as in login(person(...)).
     */
    private static JsonObject login(JsonObject user) throws Exception {
        becomeUser(user);
        return user;
    }

    private static String id(JsonObject o) {
        return o.get("objectId").getAsString();
    }

    private static String name(JsonObject user) {
        return user.get("username").getAsString();
    }

    /**
     * The given fields object, or a new one if it is null, is filled in and used as the request
     * body. likes and hates are the counters the screen shows.
     */
    private static String post(JsonObject owner, int likes, int hates, JsonObject fields) {
        JsonObject post = fields == null ? new JsonObject() : fields;
        post.add("user", pointer("_User", id(owner)));
        post.addProperty("secret", unique("post "));
        post.addProperty("hidden", false);
        post.addProperty("likes", likes);
        post.addProperty("hates", hates);
        return id(createObject("Secret", post));
    }

    /**
     * A comment refers to its post twice: by the plain secretId string and by a Secret pointer.
     */
    private static void comment(String postId, JsonObject by, String message) {
        JsonObject comment = new JsonObject();
        comment.addProperty("message", message);
        comment.addProperty("secretId", postId);
        comment.add("secret", pointer("Secret", postId));
        comment.add("user", pointer("_User", id(by)));
        createObject("Comment", comment);
    }

    /**
     * A single-field equality constraint for query.
     */
    private static JsonObject where(String key, String value) {
        JsonObject where = new JsonObject();
        where.addProperty(key, value);
        return where;
    }

    /**
     * Fetches the user fresh from the server. An absent array field gives an empty list, so
     * contains checks never meet null.
     */
    private static java.util.List<String> userList(JsonObject user, String key) {
        JsonObject fetched = parse("GET", "users/" + id(user), null);
        java.util.List<String> values = new java.util.ArrayList<>();
        if (fetched.has(key)) fetched.getAsJsonArray(key).forEach(v -> values.add(v.getAsString()));
        return values;
    }

    /** Like waitFor, but lets the clock run on, for work posted with a delay (Picasso). */
    private static void await(String what, java.util.function.BooleanSupplier condition) {
        // Each poll runs the main looper 50 ms further before testing the condition.
        waitFor(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }

    /** Opens the post the way the lists do (DiscussDetailActivity.ViewPostDetail). */
    private static Activity open(String postId) {
        // A bare Activity stands in as the launcher. ViewPostDetail starts the detail intent from
        // it, and the shadow hands that intent back so the detail screen can be built.
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        DiscussDetailActivity.ViewPostDetail(list, postId);
        Intent intent = shadowOf(list).getNextStartedActivity();
        Activity a = Robolectric.buildActivity(DiscussDetailActivity.class, intent).setup().get();
        // The screen counts as open only once both the post text and the author name are filled
        // in.
        waitFor("post shown", () -> !text(a, R.id.tv_content).isEmpty() && !text(a, R.id.tv_username).isEmpty());
        return a;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static View row(RecyclerView list, int position) {
        // Scrolling alone does not bind the row, so the loop waits until a view holder exists at
        // that position.
        list.scrollToPosition(position);
        waitFor("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static PopupMenu menu(Activity a) {
        a.findViewById(R.id.btn_option).performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private static void choose(PopupMenu popup, int itemId) {
        // Calls the popup's listener with the found item, rather than clicking a menu entry.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    private static void positive() {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
    }

    private static void assertChatStarted(Activity a) {
        // peekNextStartedActivity waits without consuming; getNextStartedActivity then takes the
        // intent off the queue.
        waitFor("chat screen", () -> shadowOf(a).peekNextStartedActivity() != null);
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertTrue(chat.hasExtra(ChatActivity.INTENT_EXTRA_CHAT_DIALOG));
    }

    /** A short silent 8 kHz mono WAV clip. */
    private static byte[] wav() throws Exception {
        // Worked numbers for the header: 1600 samples at 8000 Hz is 0.2 s. At 16 bits each, that
        // is 3200 data bytes, so the RIFF size field is 36 + 3200 = 3236.
        int samples = 1600;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("RIFF");
        // DataOutputStream writes big-endian values, and WAV is little-endian, hence every
        // reverseBytes.
        out.writeInt(Integer.reverseBytes(36 + samples * 2));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeInt(Integer.reverseBytes(8000));
        // Byte rate 16000 = 8000 samples per second × 2 bytes; block align 2 and 16 bits per
        // sample follow below.
        out.writeInt(Integer.reverseBytes(16000));
        out.writeShort(Short.reverseBytes((short) 2));
        out.writeShort(Short.reverseBytes((short) 16));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(samples * 2));
        // All-zero sample bytes, hence a silent clip.
        out.write(new byte[samples * 2]);
        return bytes.toByteArray();
    }
}
