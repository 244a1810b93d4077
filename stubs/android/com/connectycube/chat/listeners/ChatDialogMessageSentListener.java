// Stands in for the ConnectyCube SDK (com.connectycube): hears the outcome of sending a message.
package com.connectycube.chat.listeners;

import com.connectycube.chat.model.ConnectycubeChatMessage;

public interface ChatDialogMessageSentListener {
    void processMessageSent(String dialogId, ConnectycubeChatMessage message);

    void processMessageFailed(String dialogId, ConnectycubeChatMessage message);
}
