/*
 * Drives the messenger tab against the chat backend and the app's REST API. Base-class helpers
 * create users, dialogs, messages and chat requests first, and then MainActivity is opened on tab
 * 1 through Robolectric. Every check polls with await, because rows, fragments and server state
 * change asynchronously. The tests cover four things: the dialog row's text, its live refresh and
 * swipe deletion; loading conversations into UsersHolder; binding a row for a dialog with no
 * fields; and accepting and rejecting chat requests from the requester's profile, with the result
 * confirmed on the server.
 */
package bravira.myapplication.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.connectycube.chat.model.ConnectycubeChatDialog;
import com.connectycube.core.EntityCallback;
import com.connectycube.core.exception.ResponseException;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import bravira.myapplication.MainActivity;
import bravira.myapplication.R;
import bravira.myapplication.messenger.chat.ChatActivity;
import bravira.myapplication.messenger.conversation.ConnectycubeConversation;
import bravira.myapplication.messenger.conversation.ConversationAdapter;
import bravira.myapplication.messenger.conversation.WaitingConversationAdapter;
import bravira.myapplication.model.ChatRequest;
import bravira.myapplication.profile.ProfileFragment;
import okhttp3.FormBody;

public class ConversationListTest extends ChatTestBase {

    /**
     * setup() runs create, start and resume, so the conversation list and the request strip exist
     * when this returns. Index 1 is the tab whose layout holds those views.
     */
    private static MainActivity openMessengerTab() {
        Intent intent = new Intent().putExtra(MainActivity.EXTRA_INITIAL_TAB_INDEX, 1);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void listShowsDialogsRefreshesLiveAndDeletesBySwipe() throws Exception {
        JsonObject me = chatUser("me");
        JsonObject peer = chatUser("peer");
        String peerToken = cubeSession(peer);
        String dialogId = peerDialog(peerToken, me);
        peerSends(peerToken, dialogId, "first hello");
        chatLogin(me);

        MainActivity main = openMessengerTab();
        RecyclerView list = main.findViewById(R.id.conversations_list);
        // The condition requires exactly one bound child, so a stray second row also fails the
        // wait.
        await("the dialog row", () -> list.getChildCount() == 1 && texts(list.getChildAt(0)).contains("first hello"));
        // Formatting now with the adapter's own dateFormat keeps the expected date equal to
        // whatever pattern the row uses. The message was sent moments ago, so its date is today.
        String today = ConversationAdapter.dateFormat.format(new Date());
        // subList(1, 5) skips the row's first text and takes entries 1 to 4: the partner's
        // username, the date, the last message and the unread count.
        assertEquals(Arrays.asList(peer.get("username").getAsString(), today, "first hello", "1"),
                texts(list.getChildAt(0)).subList(1, 5));

        // This message arrives while the list is on screen, so the row must refresh without
        // reopening the tab. Entry 4, the unread count, goes from "1" to "2".
        peerSends(peerToken, dialogId, "second hello");
        await("live refresh", () -> texts(list.getChildAt(0)).contains("second hello"));
        assertEquals("2", texts(list.getChildAt(0)).get(4));

        SwipeRevealLayout row = (SwipeRevealLayout) list.getChildAt(0);
        // open(false) reveals the row's hidden delete action without animation, so the click below
        // reaches a button that is laid out.
        row.open(false);
        row.findViewById(R.id.action_delete_button).performClick();
        await("row removed", () -> list.getChildCount() == 0);
        // A fresh session for me lists no dialogs, which shows the delete reached the server and
        // did not just drop the row locally.
        assertEquals(0, cube("GET", "dialogs", cubeSession(me), null).getAsJsonObject().getAsJsonArray("items").size());
    }

    @Test
    public void conversationsLoadThePartnerOfADialogIStarted() throws Exception {
        JsonObject me = chatUser("me");
        JsonObject peer = chatUser("peer");
        peerDialog(cubeSession(me), peer);
        chatLogin(me);
        // An anonymous class can only capture effectively final locals, so the flag lives in a
        // one-element array that the callback writes and await reads.
        boolean[] loaded = new boolean[1];
        ChatService.getInstance().getConversations(new EntityCallback<ArrayList<ConnectycubeChatDialog>>() {
            @Override
            public void onSuccess(ArrayList<ConnectycubeChatDialog> dialogs, Bundle bundle) {
                loaded[0] = true;
            }

            @Override
            public void onError(ResponseException e) {
                // A server error is rethrown as an AssertionError instead of being ignored.
                throw new AssertionError(e);
            }
        });
        await("the conversations", () -> loaded[0]);
        // The private users map of the UsersHolder singleton is read through reflection. The test
        // passes when the peer's chat id, from cubeId, is a key after loading.
        Field users = UsersHolder.class.getDeclaredField("users");
        users.setAccessible(true);
        assertTrue(((Map<?, ?>) users.get(UsersHolder.getInstance())).containsKey(cubeId(peer)));
    }

    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void aDialogWithoutANameGetsARow() {
        // A bare Activity is enough here, because only the adapter and its row layout are
        // exercised.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ConversationAdapter adapter = new ConversationAdapter(activity, null);
        // The dialog is built with no name or other fields set. The test passes as long as
        // creating and binding its row throws nothing.
        adapter.submitList(Collections.singletonList(new ConnectycubeConversation(new ConnectycubeChatDialog())));
        // The raw Adapter type lets createViewHolder and bindViewHolder accept the adapter's own
        // holder type without generics, which is why rawtypes and unchecked warnings are
        // suppressed.
        RecyclerView.Adapter rows = adapter;
        rows.bindViewHolder(rows.createViewHolder(new FrameLayout(activity), 0), 0);
    }

    /** The user asks me to chat, through the REST API; returns the id of the pending request. */
    private static String requestChat(JsonObject from, JsonObject me) {
        // The request is sent with the requester's session token, so the server records `from` as
        // the sender. The id is then found by querying ChatRequest on the fromId and toId pair.
        api("POST", "member/chat/request", from.get("sessionToken").getAsString(),
                new FormBody.Builder().add("target", me.get("objectId").getAsString()).build());
        JsonObject where = new JsonObject();
        where.addProperty("fromId", from.get("objectId").getAsString());
        where.addProperty("toId", me.get("objectId").getAsString());
        // get(0) throws if the query finds no request, which fails the test at this point.
        return query("ChatRequest", where).get(0).getAsJsonObject().get("objectId").getAsString();
    }

    /** Taps the request's picture in the strip and waits for the requester's profile. */
    private static View openRequest(MainActivity main, String requestId) {
        // The wait needs the request to be in the adapter list and also to have a bound child at
        // its index. getChildAt is used with the adapter position, so the strip must not be
        // scrolled.
        RecyclerView strip = main.findViewById(R.id.waiting_conversations_list);
        await("the request in the strip", () -> indexOf(strip, requestId) >= 0 && strip.getChildCount() > indexOf(strip, requestId));
        strip.getChildAt(indexOf(strip, requestId)).findViewById(R.id.image_view).performClick();
        // Tapping the picture swaps main_fragment to a ProfileFragment. btn_accept is checked as
        // well, so the profile's view is built before it is returned.
        await("the profile", () -> main.getSupportFragmentManager().findFragmentById(R.id.main_fragment) instanceof ProfileFragment
                && main.findViewById(R.id.btn_accept) != null);
        return main.getSupportFragmentManager().findFragmentById(R.id.main_fragment).getView();
    }

    /**
     * Searches the adapter's current list linearly by ChatRequest.id. It returns -1 when the
     * request is absent, which callers use to wait for a request to leave the strip.
     */
    private static int indexOf(RecyclerView strip, String requestId) {
        List<ChatRequest> requests = ((WaitingConversationAdapter) strip.getAdapter()).getCurrentList();
        for (int i = 0; i < requests.size(); i++) {
            if (requests.get(i).id.equals(requestId)) return i;
        }
        return -1;
    }

    private static String requestStatus(String requestId) {
        // Reads the request's status field from the server copy, not from the app's list.
        return getObject("ChatRequest", requestId).get("status").getAsString();
    }

    @Test
    public void chatRequestsAreAcceptedAndRejectedFromTheRequestersProfile() throws Exception {
        JsonObject me = chatUser("me");
        JsonObject asker = chatUser("asker");
        JsonObject about = new JsonObject();
        about.addProperty("about", "likes long chats");
        // The asker's about text is set on the server so the profile can be checked for it later.
        parse("PUT", "users/" + asker.get("objectId").getAsString(), about);
        JsonObject other = user("other", false);
        // Two requests reach me, one from each user: the first is accepted and the second
        // rejected.
        String accepted = requestChat(asker, me);
        String rejected = requestChat(other, me);
        chatLogin(me);

        MainActivity main = openMessengerTab();
        // The strip's container turns VISIBLE only once pending requests have loaded.
        await("the request strip", () -> main.findViewById(R.id.waiting_conversations_container).getVisibility() == View.VISIBLE);
        View profile = openRequest(main, accepted);
        List<String> shown = texts(profile);
        // The shown texts are passed as the failure message, so a failed check prints what the
        // profile did display.
        assertTrue(shown.toString(), shown.contains(asker.get("username").getAsString()) && shown.contains("likes long chats"));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.btn_reject).getVisibility());
        profile.findViewById(R.id.btn_accept).performClick();
        // peekNextStartedActivity does not consume the intent, so getNextStartedActivity below
        // still returns the chat intent.
        await("the chat opened", () -> Shadows.shadowOf(main).peekNextStartedActivity() != null);
        assertEquals("accepted", requestStatus(accepted));
        Intent chat = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat screen is built from the intent the accept produced. Its message field becomes
        // enabled once the chat is ready.
        ChatActivity chatActivity = Robolectric.buildActivity(ChatActivity.class, chat).setup().get();
        await("chat ready", () -> chatActivity.findViewById(R.id.edit_chat_message).isEnabled());

        RecyclerView strip = main.findViewById(R.id.waiting_conversations_list);
        // After accepting, only the accepted request may leave the strip. The rejected one must
        // still be there to be opened next.
        await("accepted request gone", () -> indexOf(strip, accepted) < 0 && indexOf(strip, rejected) >= 0);
        openRequest(main, rejected).findViewById(R.id.btn_reject).performClick();
        // While the profile covers the messenger views, findViewById can return null, so null is
        // ruled out first. With no requests left, the container turns GONE.
        await("rejected request gone", () -> main.findViewById(R.id.waiting_conversations_container) != null
                && main.findViewById(R.id.waiting_conversations_container).getVisibility() == View.GONE);
        assertEquals("rejected", requestStatus(rejected));
    }
}
