// Stands in for the ConnectyCube SDK (com.connectycube): a chat message.
package com.connectycube.chat.model;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

/**
 * A message carries its id from construction (24 hex digits, like the server's ids), so a message
 * the app sends can be matched to its receipts. Field names are those of the server's JSON.
 */
public class ConnectycubeChatMessage {
    private static final SecureRandom RANDOM = new SecureRandom();

    private String id;
    private String dialogId;
    private String body;
    private long dateSent;
    private Integer senderId;
    private Collection<Integer> deliveredIds;
    private Collection<Integer> readIds;
    private ArrayList<ConnectycubeAttachment> attachments;
    private boolean saveToHistory;
    private boolean markable;

    public ConnectycubeChatMessage() {
        id = String.format(Locale.US, "%08x%016x", System.currentTimeMillis() / 1000, RANDOM.nextLong());
    }

    public String getId() {
        return id;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public boolean isSaveToHistory() {
        return saveToHistory;
    }

    public void setSaveToHistory(boolean saveToHistory) {
        this.saveToHistory = saveToHistory;
    }

    public boolean isMarkable() {
        return markable;
    }

    public void setMarkable(boolean markable) {
        this.markable = markable;
    }

    /** Seconds since the epoch. */
    public long getDateSent() {
        return dateSent;
    }

    public void setDateSent(long dateSent) {
        this.dateSent = dateSent;
    }

    public Integer getSenderId() {
        return senderId;
    }

    public Collection<Integer> getDeliveredIds() {
        return deliveredIds;
    }

    public void setDeliveredIds(Collection<Integer> deliveredIds) {
        this.deliveredIds = deliveredIds;
    }

    public Collection<Integer> getReadIds() {
        return readIds;
    }

    public void setReadIds(Collection<Integer> readIds) {
        this.readIds = readIds;
    }

    public void addAttachment(ConnectycubeAttachment attachment) {
        if (attachments == null) attachments = new ArrayList<>();
        attachments.add(attachment);
    }

    public Collection<ConnectycubeAttachment> getAttachments() {
        return attachments;
    }

    String getDialogId() {
        return dialogId;
    }

    void setDialogId(String dialogId) {
        this.dialogId = dialogId;
    }

    /** Takes over what the server stored for this message once it was sent. */
    void copyFrom(ConnectycubeChatMessage stored) {
        id = stored.id;
        dialogId = stored.dialogId;
        body = stored.body;
        dateSent = stored.dateSent;
        senderId = stored.senderId;
        deliveredIds = stored.deliveredIds;
        readIds = stored.readIds;
        attachments = stored.attachments;
    }
}
