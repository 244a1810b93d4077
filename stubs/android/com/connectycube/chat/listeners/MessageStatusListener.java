// Stands in for the ConnectyCube SDK (com.connectycube): hears delivered and read receipts.
package com.connectycube.chat.listeners;

public interface MessageStatusListener {
    void processMessageDelivered(String messageId, String dialogId, Integer userId);

    void processMessageRead(String messageId, String dialogId, Integer userId);
}
