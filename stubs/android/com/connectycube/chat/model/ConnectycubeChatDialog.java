// Stands in for the ConnectyCube SDK (com.connectycube): a chat dialog (conversation).
package com.connectycube.chat.model;

import android.util.Log;

import com.connectycube.chat.ConnectycubeChatService;
import com.connectycube.chat.listeners.ChatDialogMessageListener;
import com.connectycube.chat.listeners.ChatDialogMessageSentListener;
import com.connectycube.core.CubeRest;
import com.connectycube.users.model.ConnectycubeUser;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.jivesoftware.smack.SmackException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Travels between screens as a Serializable: the chat service and the listeners are transient and
 * come back empty after deserialisation, until {@link #initForChat} and the add methods run again.
 * Field names are those of the server's JSON.
 */
public class ConnectycubeChatDialog implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final String TAG = "ConnectycubeChatDialog";

    private String dialogId;
    private ConnectycubeDialogType type;
    private String name;
    private ArrayList<Integer> occupantsIds;
    private Integer userId;
    private Integer recipientId;
    private String lastMessage;
    /** Milliseconds since the epoch, 0 when unknown. */
    private long updatedAt;
    private int unreadMessageCount;

    private transient ConnectycubeChatService chatService;
    private transient Set<ChatDialogMessageListener> messageListeners;
    private transient Set<ChatDialogMessageSentListener> messageSentListeners;

    public ConnectycubeChatDialog() {
    }

    public void setType(ConnectycubeDialogType type) {
        this.type = type;
    }

    public void setOccupantsIds(List<Integer> occupantsIds) {
        this.occupantsIds = occupantsIds == null ? null : new ArrayList<>(occupantsIds);
    }

    public String getDialogId() {
        return dialogId;
    }

    public String getName() {
        return name;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public Date getUpdatedAt() {
        return updatedAt == 0 ? null : new Date(updatedAt);
    }

    public int getUnreadMessageCount() {
        return unreadMessageCount;
    }

    /** The user who created the dialog. */
    public Integer getUserId() {
        return userId;
    }

    /** The other occupant of a private dialog, seen from the logged-in chat user. */
    public Integer getRecipientId() {
        ConnectycubeUser me = ConnectycubeChatService.getInstance().getUser();
        if (me != null && me.getId() != null && occupantsIds != null && occupantsIds.contains(me.getId())) {
            for (Integer occupant : occupantsIds) {
                if (!me.getId().equals(occupant)) return occupant;
            }
        }
        return recipientId;
    }

    /** Binds the dialog to the chat connection: its message listeners hear this dialog's messages. */
    public void initForChat(ConnectycubeChatService service) {
        chatService = service;
        service.attachDialog(this);
    }

    public void addMessageListener(ChatDialogMessageListener listener) {
        if (listener != null) messageListeners().add(listener);
    }

    public void removeMessageListrener(ChatDialogMessageListener listener) {
        messageListeners().remove(listener);
    }

    public void addMessageSentListener(ChatDialogMessageSentListener listener) {
        if (listener != null) messageSentListeners().add(listener);
    }

    public void removeMessageSentListener(ChatDialogMessageSentListener listener) {
        messageSentListeners().remove(listener);
    }

    /**
     * Sends the message in the background. Once the server has stored it, the message object
     * holds the stored fields and the sent listeners hear processMessageSent (main thread);
     * otherwise processMessageFailed.
     */
    public void sendMessage(final ConnectycubeChatMessage message) throws SmackException.NotConnectedException {
        if (connectedUser() == null) {
            throw new SmackException.NotConnectedException("Not logged in to chat");
        }
        final String id = dialogId;
        message.setDialogId(id);
        final JsonElement payload = CubeRest.GSON.toJsonTree(message);
        CubeRest.serial(new Runnable() {
            @Override
            public void run() {
                ConnectycubeChatMessage stored = null;
                try {
                    JsonElement reply = CubeRest.send("POST", "dialogs/" + id + "/messages", null, payload);
                    stored = CubeRest.GSON.fromJson(reply, ConnectycubeChatMessage.class);
                } catch (Exception e) {
                    Log.w(TAG, "send failed", e);
                }
                final ConnectycubeChatMessage result = stored;
                CubeRest.onMain(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) message.copyFrom(result);
                        for (ChatDialogMessageSentListener l : messageSentListeners()) {
                            if (result != null) l.processMessageSent(id, message);
                            else l.processMessageFailed(id, message);
                        }
                    }
                });
            }
        });
    }

    /** Marks the message read by the logged-in user; its sender hears processMessageRead. */
    public void readMessage(ConnectycubeChatMessage message) throws SmackException.NotConnectedException {
        if (connectedUser() == null) {
            throw new SmackException.NotConnectedException("Not logged in to chat");
        }
        final JsonObject body = new JsonObject();
        body.addProperty("dialogId", message.getDialogId() != null ? message.getDialogId() : dialogId);
        body.addProperty("messageId", message.getId());
        CubeRest.serial(new Runnable() {
            @Override
            public void run() {
                try {
                    CubeRest.send("POST", "messages/read", null, body);
                } catch (Exception e) {
                    Log.w(TAG, "read receipt failed", e);
                }
            }
        });
    }

    /** Called by the stand-in's chat service on the main thread for a message of this dialog. */
    public void dispatchIncoming(ConnectycubeChatMessage message, Integer senderId) {
        for (ChatDialogMessageListener l : messageListeners()) {
            l.processMessage(dialogId, message, senderId);
        }
    }

    private ConnectycubeUser connectedUser() {
        ConnectycubeChatService service = chatService != null ? chatService : ConnectycubeChatService.getInstance();
        return service.getUser();
    }

    private synchronized Set<ChatDialogMessageListener> messageListeners() {
        if (messageListeners == null) messageListeners = new CopyOnWriteArraySet<>();
        return messageListeners;
    }

    private synchronized Set<ChatDialogMessageSentListener> messageSentListeners() {
        if (messageSentListeners == null) messageSentListeners = new CopyOnWriteArraySet<>();
        return messageSentListeners;
    }
}
