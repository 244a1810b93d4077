/*
 * Runs the chat features end to end: chat log-in and chat-account registration, opening a chat
 * from a comment, history, sending, receiving and read ticks, image attachments, and blocking. The
 * app's side goes through ChatService, ChatHelper and Robolectric activities. The other user's
 * side is driven directly through the /cube/ requests of ChatTestBase with that user's own session
 * token, and then the test waits for the app's screen to reflect the change. await advances the
 * main looper's clock while polling, so delayed posts run. Tests run in name order, so d runs
 * after c, as its own comment relies on.
 */
package bravira.myapplication.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentManager.FragmentLifecycleCallbacks;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.connectycube.chat.ConnectycubeChatService;
import com.connectycube.chat.model.ConnectycubeChatDialog;
import com.connectycube.core.CubeRest;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Date;

import javax.imageio.ImageIO;

import bravira.myapplication.PostDetail.holder.HolderComment;
import bravira.myapplication.R;
import bravira.myapplication.messenger.chat.ChatActivity;
import bravira.myapplication.messenger.chat.ChatHelper;
import bravira.myapplication.messenger.chat.ConnectycubeChatMessageAdapter;
import bravira.myapplication.network.APIService;
import bravira.myapplication.network.APIServiceClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Name order is a, b, c, d, e, which differs from the order of declaration:
 * c_chatSendsAPickedImage runs before d_chatShowsHistorySendsReceivesAndTicks.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest extends ChatTestBase {

    /** Opens the chat with the peer as the app does (ChatHelper), returns the started screen. */
    private static ChatActivity openChat(Activity from, JsonObject peer) {
        // The end-of-attempt callback is empty because this helper only waits for the started
        // screen.
        ChatHelper.openChatScreen(from, cubeId(peer), () -> { });
        await("chat screen started", () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        // While the dialog loads, the input's hint shows the loading string; the chat counts as
        // loaded once the hint is anything else.
        await("chat loaded", () -> !chat.getString(R.string.loading).equals(input(chat).getHint().toString()));
        return chat;
    }

    private static EditText input(ChatActivity chat) {
        return chat.findViewById(R.id.edit_chat_message);
    }

    /** The message row showing this text, or null. */
    private static View row(ChatActivity chat, String text) {
        RecyclerView list = chat.findViewById(R.id.list_chat_messages);
        // Only the RecyclerView's attached children are searched, so a row scrolled out of view is
        // not found; texts collects the visible TextViews recursively.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        return null;
    }

    /** The drawable resource of the row's read-status icon, 0 when the icon is hidden. */
    private static int tick(View row) {
        ImageView icon = row.findViewById(R.id.icon_read_status);
        // getCreatedFromResId gives the drawable's source resource, so callers compare it with
        // R.drawable ids; a hidden icon maps to 0.
        return icon.getVisibility() == View.VISIBLE ? shadowOf(icon.getDrawable()).getCreatedFromResId() : 0;
    }

    private static JsonArray messages(String token, String dialogId) {
        // Sorted newest first, so index 0 of "items" is the latest message in the dialog.
        return cube("GET", "dialogs/" + dialogId + "/messages?sort_desc=date_sent", token, null).getAsJsonObject().getAsJsonArray("items");
    }

    @Test
    public void a_chatLoginRegistersAUserWithoutAChatAccount() throws Exception {
        // The user has no chat account, so chatLogin must register one and store its id and
        // password on the Parse row.
        JsonObject user = user("new", false);
        Activity activity = chatLogin(user);
        JsonObject row = parse("GET", "users/" + user.get("objectId").getAsString(), null);
        assertTrue(row.get("cubeUserId").getAsInt() > 0);
        assertFalse(row.get("cubePassword").getAsString().isEmpty());
        assertEquals(row.get("cubeUserId").getAsInt(), (int) ConnectycubeChatService.getInstance().getUser().getId());

        // A chat password the chat server refuses: the log-in reports failure.
        ConnectycubeChatService.getInstance().logout();
        JsonObject wrong = new JsonObject();
        wrong.addProperty("cubePassword", "not-the-password");
        // Overwrites the stored chat password; the fetch below reloads the current user so the
        // attempt uses the wrong value.
        parse("PUT", "users/" + user.get("objectId").getAsString(), wrong);
        // A one-element array lets the lambda report back; null means the callback has not run
        // yet.
        Boolean[] result = new Boolean[1];
        ChatService.getInstance().loginOrRegisterChatService(activity, ParseUser.getCurrentUser().fetch(),
                successful -> result[0] = successful);
        await("log-in result", () -> result[0] != null);
        assertFalse(result[0]);
    }

    @Test
    public void b_commentersChatOpensFromTheComment() throws Exception {
        chatLogin(chatUser("me"));
        JsonObject commenter = user("commenter", false);
        // A bare FragmentActivity hosts the comment holder, so its fragment manager can show the
        // spinner fragment.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        activity.setContentView(parent);
        HolderComment holder = HolderComment.build(parent);
        ParseObject comment = ParseObject.create("Comment");
        // Only a pointer by objectId: the commenter's row is not loaded into the comment.
        comment.put("user", ParseObject.createWithoutData(ParseUser.class, commenter.get("objectId").getAsString()));
        comment.put("message", "nice post");
        holder.bind(comment);

        boolean[] spinnerGoneEarly = new boolean[1];
        // Each fragment detach records whether it happened before any chat screen was queued; by
        // the assertion below, such a detach means the spinner went too early.
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentDetached(FragmentManager fm, Fragment f) {
                spinnerGoneEarly[0] |= shadowOf(activity).peekNextStartedActivity() == null;
            }
        }, false);
        holder.itemView.findViewById(R.id.btn_chat).performClick();
        // Done once the chat screen is queued and the fragment tagged "!!!" is no longer in the
        // manager.
        await("chat screen started", () -> shadowOf(activity).peekNextStartedActivity() != null
                && activity.getSupportFragmentManager().findFragmentByTag("!!!") == null);
        assertFalse("the spinner went before the chat opened", spinnerGoneEarly[0]);
        // Read after the click because the commenter was created without a chat account.
        int commenterCubeId = parse("GET", "users/" + commenter.get("objectId").getAsString(), null)
                .get("cubeUserId").getAsInt();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ConnectycubeChatDialog dialog = (ConnectycubeChatDialog) intent.getSerializableExtra("chatDialog");
        assertEquals(commenterCubeId, (int) dialog.getRecipientId());
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        await("chat loaded", () -> input(chat).isEnabled());
        assertEquals(commenter.get("username").getAsString(),
                ((android.widget.TextView) chat.findViewById(R.id.chat_title)).getText().toString());

        // The chat server no longer takes the session: the caller still hears that the attempt ended.
        cube("DELETE", "session", CubeRest.getToken(), null);
        boolean[] ended = new boolean[1];
        ChatHelper.openChatScreen(activity, commenterCubeId, () -> ended[0] = true);
        await("the attempt ended", () -> ended[0]);
        // The failed attempt must not start a chat screen, only call back.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // Nor can the chat's history be fetched now: the failure is logged, the app does not crash.
        java.util.List<Throwable> crashes = new java.util.ArrayList<>();
        // The thread's handler is swapped for one that collects crashes and is restored in
        // finally, so later tests keep the usual handler.
        Thread.UncaughtExceptionHandler handler = Thread.currentThread().getUncaughtExceptionHandler();
        Thread.currentThread().setUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            Robolectric.buildActivity(ChatActivity.class, intent).setup();
            // Stops waiting at the first crash or at the first entry logged under the "Chat" tag.
            await("the failed load", () -> !crashes.isEmpty() || !ShadowLog.getLogsForTag("Chat").isEmpty());
        } finally {
            Thread.currentThread().setUncaughtExceptionHandler(handler);
        }
        assertTrue(crashes.toString(), crashes.isEmpty());
    }

    @Test
    public void d_chatShowsHistorySendsReceivesAndTicks() throws Exception {
        JsonObject me = chatUser("me");
        JsonObject peer = chatUser("peer");
        // Every action of the other user below uses this token.
        String peerToken = cubeSession(peer);
        String dialogId = peerDialog(peerToken, me);
        JsonObject old = peerSends(peerToken, dialogId, "old news");
        ChatActivity chat = openChat(chatLogin(me), peer);

        await("history", () -> row(chat, "old news") != null);
        String date = ConnectycubeChatMessageAdapter.Companion.getDateFormat()
                .format(new Date(old.get("dateSent").getAsLong() * 1000));
        assertTrue(texts(row(chat, "old news")).contains(date));
        // Opening the chat marks the history read, so the newest message's readIds gains my chat
        // id.
        await("history marked read", () -> messages(peerToken, dialogId).get(0).getAsJsonObject()
                .getAsJsonArray("readIds").contains(me.get("cubeUserId")));

        // The surrounding spaces must be trimmed from the sent body, and the input cleared.
        input(chat).setText("  hello peer ");
        chat.findViewById(R.id.button_chat_send).performClick();
        await("sent row", () -> row(chat, "hello peer") != null);
        assertEquals("", input(chat).getText().toString());
        JsonObject sent = messages(peerToken, dialogId).get(0).getAsJsonObject();
        assertEquals("hello peer", sent.get("body").getAsString());
        assertEquals(cubeId(me), sent.get("senderId").getAsInt());
        // Neither delivered nor read yet (the test before had another user logged in: no stale own id).
        assertEquals(0, tick(row(chat, "hello peer")));

        // The peer's request to the events endpoint counts as coming online, which marks the
        // message delivered.
        cube("GET", "events", peerToken, null); // the peer comes online: delivered
        await("delivered tick", () -> tick(row(chat, "hello peer")) == R.drawable.message_sent);
        JsonObject read = new JsonObject();
        read.addProperty("dialogId", dialogId);
        read.addProperty("messageId", sent.get("id").getAsString());
        // The peer marks my message read, which must turn the tick into the read icon.
        cube("POST", "messages/read", peerToken, read);
        await("read tick", () -> tick(row(chat, "hello peer")) == R.drawable.message_read);

        // A message sent while the screen is open must appear without reloading.
        peerSends(peerToken, dialogId, "live news");
        await("incoming row", () -> row(chat, "live news") != null);
    }

    @Test
    public void c_chatSendsAPickedImage() throws Exception {
        JsonObject peer = chatUser("peer");
        ChatActivity chat = openChat(chatLogin(chatUser("me")), peer);
        File png = new File(chat.getCacheDir(), "picked.png");
        // A 4x4 RGB PNG in the app's cache directory stands in for the picked file.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);

        chat.findViewById(R.id.button_chat_attachment).performClick();
        ListView choices = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The first choice of the attachment dialog starts a GET_CONTENT pick for a result.
        choices.performItemClick(choices.getChildAt(0), 0, 0);
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Returns the file's Uri as the picked result, as a gallery would.
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));

        String caption = chat.getString(R.string.chat_attachment);
        RecyclerView list = chat.findViewById(R.id.list_chat_messages);
        // The dialog with this new peer starts empty, so the image message is the only row.
        await("image row", () -> list.getChildCount() == 1
                && list.getChildAt(0).findViewById(R.id.chat_image).getVisibility() == View.VISIBLE);
        // The dialog id comes from the chat screen's intent, and the messages are read with the
        // peer's session.
        JsonObject sent = messages(cubeSession(peer), ((ConnectycubeChatDialog) chat.getIntent().getSerializableExtra("chatDialog")).getDialogId()).get(0).getAsJsonObject();
        assertEquals(caption, sent.get("body").getAsString());
        String url = sent.getAsJsonArray("attachments").get(0).getAsJsonObject().get("url").getAsString();
        try (okhttp3.Response file = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().url(url).build()).execute()) {
            // The attachment is served as JPEG although a PNG was picked.
            assertEquals("image/jpeg", file.header("Content-Type"));
        }
    }

    private static PopupMenu menu(ChatActivity chat) {
        chat.findViewById(R.id.btn_menu).performClick();
        // The popup is not a view in the activity, so it is taken from ShadowPopupMenu after the
        // click.
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private static void click(PopupMenu menu, int id) {
        // Calls the menu's click listener directly with the item, as the shadow offers no view to
        // click.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(id));
    }

    private static JsonElement blocklist(JsonObject user) {
        JsonElement list = parse("GET", "users/" + user.get("objectId").getAsString(), null).get("blocklist");
        // A user who never blocked anyone has no blocklist field, which counts as an empty array.
        return list == null ? new JsonArray() : list;
    }

    @Test
    public void e_blockAndUnblockFromTheChatMenu() throws Exception {
        JsonObject me = chatUser("me");
        JsonObject peer = chatUser("peer");
        Activity home = chatLogin(me);
        ChatActivity chat = openChat(home, peer);
        assertTrue(input(chat).isEnabled());
        PopupMenu menu = menu(chat);
        assertTrue(menu.getMenu().findItem(R.id.action_block_user).isVisible());
        assertFalse(menu.getMenu().findItem(R.id.action_unblock_user).isVisible());
        // The server refuses the block (the request goes without a session): the chat stays open.
        Field services = APIServiceClient.class.getDeclaredField("services");
        services.setAccessible(true);
        services.set(null, new Retrofit.Builder().baseUrl(SERVER + "api/v1/")
                .addConverterFactory(GsonConverterFactory.create()).build().create(APIService.class));
        try {
            click(menu, R.id.action_block_user);
            ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
            // Stops waiting when the chat closes or the failure is logged under "Chat"; the
            // assertion below requires the latter.
            await("the refused block", () -> chat.isFinishing() || !ShadowLog.getLogsForTag("Chat").isEmpty());
        } finally {
            // Set back to null even if the block throws.
            services.set(null, null);
        }
        assertFalse(chat.isFinishing());
        // The same popup is reused; with the usual client in place the confirmed block goes
        // through.
        click(menu, R.id.action_block_user);
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        await("chat closed", chat::isFinishing);
        assertTrue(blocklist(me).getAsJsonArray().contains(peer.get("objectId")));
        // The first broadcast from the application must carry the reload action.
        assertEquals("com.bravira.action.reloadpost",
                shadowOf(chat.getApplication()).getBroadcastIntents().get(0).getAction());

        // Reopened after blocking: the input is disabled and its hint explains why.
        ChatActivity blocked = openChat(home, peer);
        assertFalse(input(blocked).isEnabled());
        assertEquals(blocked.getString(R.string.chat_blocked), input(blocked).getHint().toString());
        input(blocked).setText("let me talk");
        blocked.findViewById(R.id.button_chat_send).performClick();
        // Trying to send while blocked only shows a toast.
        assertEquals("Can't send a message, You have been blocked", ShadowToast.getTextOfLatestToast());
        menu = menu(blocked);
        assertFalse(menu.getMenu().findItem(R.id.action_block_user).isVisible());
        // Only unblocking is offered now; it re-enables the input and empties the blocklist.
        click(menu, R.id.action_unblock_user);
        await("unblocked", () -> input(blocked).isEnabled());
        assertEquals(0, blocklist(me).getAsJsonArray().size());

        // Blocked by the other side: no sending either, but I may still block them.
        api("POST", "member/block/" + me.get("objectId").getAsString(), peer.get("sessionToken").getAsString(),
                okhttp3.RequestBody.create(null, new byte[0]));
        ChatActivity blockedByPeer = openChat(home, peer);
        assertFalse(input(blockedByPeer).isEnabled());
        // Being blocked by the peer disables sending, but the block action is still offered.
        assertTrue(menu(blockedByPeer).getMenu().findItem(R.id.action_block_user).isVisible());
    }
}
