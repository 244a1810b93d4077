// Stands in for the ConnectyCube SDK (com.connectycube): the chat connection of the logged-in user.
package com.connectycube.chat;

import android.os.Bundle;
import android.util.Log;

import com.connectycube.chat.model.ConnectycubeChatDialog;
import com.connectycube.chat.model.ConnectycubeChatMessage;
import com.connectycube.core.CubeRest;
import com.connectycube.core.EntityCallback;
import com.connectycube.core.exception.ResponseException;
import com.connectycube.users.model.ConnectycubeUser;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.jivesoftware.smack.SmackException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * "Connected" means: signed in at the chat server and polling its events endpoint (about every
 * 300 ms) on a background thread until logout. Events are handed to listeners on the main thread:
 * messages to the IncomingMessagesManager listeners and to the listeners of every dialog bound by
 * initForChat with that id; delivered/read receipts to the MessageStatusesManager listeners.
 */
public class ConnectycubeChatService {
    private static final String TAG = "ConnectycubeChatService";
    private static final long POLL_INTERVAL_MS = 300;
    private static final long RETRY_INTERVAL_MS = 1000;

    private static ConnectycubeChatService instance;

    private volatile ConnectycubeUser user;
    /** Bumped by every login and logout; a poller whose number is stale stops. */
    private final AtomicInteger session = new AtomicInteger();
    private final IncomingMessagesManager incomingMessagesManager = new IncomingMessagesManager();
    private final MessageStatusesManager messageStatusesManager = new MessageStatusesManager();
    private final Set<ConnectycubeChatDialog> dialogs =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<ConnectycubeChatDialog, Boolean>()));

    private ConnectycubeChatService() {
    }

    public static synchronized ConnectycubeChatService getInstance() {
        if (instance == null) instance = new ConnectycubeChatService();
        return instance;
    }

    /** The logged-in chat user, null before login and after logout. */
    public ConnectycubeUser getUser() {
        return user;
    }

    /** The stand-in polls its server, so there is no stream to manage. */
    public void setUseStreamManagement(boolean useStreamManagement) {
    }

    /** Null while not logged in; the same instance (with its listeners) after every login. */
    public IncomingMessagesManager getIncomingMessagesManager() {
        return user != null ? incomingMessagesManager : null;
    }

    /** Null while not logged in; the same instance (with its listeners) after every login. */
    public MessageStatusesManager getMessageStatusesManager() {
        return user != null ? messageStatusesManager : null;
    }

    /** Checks id (or login) and password at the server, then starts receiving events. */
    public void login(final ConnectycubeUser loginUser, final EntityCallback<Void> callback) {
        final JsonObject body = new JsonObject();
        if (loginUser.getId() != null && loginUser.getId() != 0) body.addProperty("id", loginUser.getId());
        body.addProperty("login", loginUser.getLogin());
        body.addProperty("password", loginUser.getPassword());
        CubeRest.background(new Runnable() {
            @Override
            public void run() {
                try {
                    JsonObject reply = CubeRest.send("POST", "session", null, body).getAsJsonObject();
                    CubeRest.setToken(reply.get("token").getAsString());
                    final int id = reply.getAsJsonObject("user").get("id").getAsInt();
                    final long lastSeq = reply.has("lastEventSeq") ? reply.get("lastEventSeq").getAsLong() : 0;
                    CubeRest.onMain(new Runnable() {
                        @Override
                        public void run() {
                            loginUser.setId(id);
                            user = loginUser;
                            startPolling(session.incrementAndGet(), lastSeq);
                            callback.onSuccess(null, new Bundle());
                        }
                    });
                } catch (final ResponseException e) {
                    CubeRest.onMain(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(e);
                        }
                    });
                }
            }
        });
    }

    /** Stops receiving events. Throws when not logged in. */
    public void logout() throws SmackException.NotConnectedException {
        if (user == null) {
            throw new SmackException.NotConnectedException("Not logged in to chat");
        }
        user = null;
        session.incrementAndGet();
    }

    /** Used by the stand-in's ConnectycubeChatDialog.initForChat: the dialog hears its messages. */
    public void attachDialog(ConnectycubeChatDialog dialog) {
        dialogs.add(dialog);
    }

    private void startPolling(final int mySession, final long since) {
        Thread poller = new Thread(new Runnable() {
            @Override
            public void run() {
                poll(mySession, since);
            }
        }, "cube-chat-events");
        poller.setDaemon(true);
        poller.start();
    }

    private void poll(int mySession, long since) {
        long after = since;
        while (session.get() == mySession) {
            long pause = POLL_INTERVAL_MS;
            try {
                Map<String, String> query = new LinkedHashMap<>();
                query.put("after", String.valueOf(after));
                JsonElement reply = CubeRest.get("events", query);
                JsonArray items = reply.getAsJsonObject().getAsJsonArray("items");
                for (JsonElement item : items) {
                    JsonObject event = item.getAsJsonObject();
                    after = Math.max(after, event.get("seq").getAsLong());
                    dispatch(mySession, event);
                }
            } catch (Exception e) {
                Log.w(TAG, "events poll failed", e);
                pause = RETRY_INTERVAL_MS;
            }
            try {
                Thread.sleep(pause);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void dispatch(final int mySession, JsonObject event) {
        final String type = event.get("type").getAsString();
        final String dialogId = event.get("dialogId").getAsString();
        if ("message".equals(type)) {
            final ConnectycubeChatMessage message =
                    CubeRest.GSON.fromJson(event.get("message"), ConnectycubeChatMessage.class);
            CubeRest.onMain(new Runnable() {
                @Override
                public void run() {
                    if (session.get() != mySession) return;
                    Integer senderId = message.getSenderId();
                    incomingMessagesManager.dispatch(dialogId, message, senderId);
                    List<ConnectycubeChatDialog> bound;
                    synchronized (dialogs) {
                        bound = new ArrayList<>(dialogs);
                    }
                    for (ConnectycubeChatDialog dialog : bound) {
                        if (dialogId.equals(dialog.getDialogId())) dialog.dispatchIncoming(message, senderId);
                    }
                }
            });
        } else if ("delivered".equals(type) || "read".equals(type)) {
            final String messageId = event.get("messageId").getAsString();
            final Integer userId = event.get("userId").getAsInt();
            CubeRest.onMain(new Runnable() {
                @Override
                public void run() {
                    if (session.get() != mySession) return;
                    if ("delivered".equals(type)) messageStatusesManager.delivered(messageId, dialogId, userId);
                    else messageStatusesManager.read(messageId, dialogId, userId);
                }
            });
        }
    }
}
