/*
 * Adapts a ConnectycubeChatDialog to the Conversation interface, so list code can show a chat
 * without the chat SDK type. Each getter reads from the wrapped dialog on every call, so values
 * follow that dialog object rather than a copy taken at construction.
 */
package bravira.myapplication.messenger.conversation;

import com.connectycube.chat.model.ConnectycubeChatDialog;

import java.util.Date;

public class ConnectycubeConversation implements Conversation {
    private final ConnectycubeChatDialog connectycubeChatDialog;

    public ConnectycubeConversation(ConnectycubeChatDialog chatDialog){
        connectycubeChatDialog = chatDialog;
    }

    @Override
    public String getId() {
        return connectycubeChatDialog.getDialogId();
    }

    @Override
    public String getTitle() {
        return connectycubeChatDialog.getName();
    }

    @Override
    public String getLastMessage() {
        return connectycubeChatDialog.getLastMessage();
    }

    @Override
    public Date getDate() {
        // The dialog's last update time is reported as the conversation date, which
        // ConversationAdapter compares when deciding whether to rebind a row.
        return connectycubeChatDialog.getUpdatedAt();
    }

    @Override
    public int getUnreadMessageCount() {
        return connectycubeChatDialog.getUnreadMessageCount();
    }

    public ConnectycubeChatDialog getConnectycubeChatDialog() {
        return connectycubeChatDialog;
    }

    /**
     * Returns the same value as getId.
     */
    public String getDialogId() {
        return connectycubeChatDialog.getDialogId();
    }
}
