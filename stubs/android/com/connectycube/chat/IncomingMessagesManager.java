// Stands in for the ConnectyCube SDK (com.connectycube): hands incoming messages of all dialogs to listeners.
package com.connectycube.chat;

import com.connectycube.chat.listeners.ChatDialogMessageListener;
import com.connectycube.chat.model.ConnectycubeChatMessage;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** Listeners are kept in a set: adding one twice makes no second call. */
public class IncomingMessagesManager {
    private final Set<ChatDialogMessageListener> listeners = new CopyOnWriteArraySet<>();

    IncomingMessagesManager() {
    }

    public void addDialogMessageListener(ChatDialogMessageListener listener) {
        if (listener != null) listeners.add(listener);
    }

    public void removeDialogMessageListrener(ChatDialogMessageListener listener) {
        listeners.remove(listener);
    }

    void dispatch(String dialogId, ConnectycubeChatMessage message, Integer senderId) {
        for (ChatDialogMessageListener l : listeners) {
            l.processMessage(dialogId, message, senderId);
        }
    }
}
