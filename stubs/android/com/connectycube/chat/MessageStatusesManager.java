// Stands in for the ConnectyCube SDK (com.connectycube): hands delivered/read receipts to listeners.
package com.connectycube.chat;

import com.connectycube.chat.listeners.MessageStatusListener;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** Listeners are kept in a set: adding one twice makes no second call. */
public class MessageStatusesManager {
    private final Set<MessageStatusListener> listeners = new CopyOnWriteArraySet<>();

    MessageStatusesManager() {
    }

    public void addMessageStatusListener(MessageStatusListener listener) {
        if (listener != null) listeners.add(listener);
    }

    public void removeMessageStatusListener(MessageStatusListener listener) {
        listeners.remove(listener);
    }

    void delivered(String messageId, String dialogId, Integer userId) {
        for (MessageStatusListener l : listeners) {
            l.processMessageDelivered(messageId, dialogId, userId);
        }
    }

    void read(String messageId, String dialogId, Integer userId) {
        for (MessageStatusListener l : listeners) {
            l.processMessageRead(messageId, dialogId, userId);
        }
    }
}
