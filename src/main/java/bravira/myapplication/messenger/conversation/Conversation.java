/*
 * Read-only view of a chat that ConversationAdapter displays and diffs, with rows matched by
 * getId.
 */
package bravira.myapplication.messenger.conversation;

import java.util.Date;

public interface Conversation {
    String getId();
    String getTitle();
    String getLastMessage();
    Date getDate();
    int getUnreadMessageCount();
}
