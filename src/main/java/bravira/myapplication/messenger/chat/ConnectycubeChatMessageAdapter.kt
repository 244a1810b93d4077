/*
 * Wraps a ConnectyCube chat message as a ChatMessage. It turns the send time from seconds into a
 * Date and uses the first attachment's URL as the image path. It works out the sent and read flags
 * from the delivered and read id lists, checked against the logged-in user. Those flags are
 * computed lazily, only once, so later changes to the lists are not reflected.
 */
package bravira.myapplication.messenger.chat

import com.connectycube.chat.model.ConnectycubeAttachment
import com.connectycube.chat.model.ConnectycubeChatMessage
import java.text.DateFormat
import java.util.Date
import bravira.myapplication.messenger.ChatService

class ConnectycubeChatMessageAdapter(

    private val connectycubeMessage: ConnectycubeChatMessage

) : ChatMessage {

    companion object {

        val dateFormat: DateFormat =
            DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)

        /**
         * The logged-in chat user's id, read on each use.
         */
        val currentUserId: Int get() = ChatService.getInstance().userId

    }

    /**
     * dateSent is in seconds and Date needs milliseconds, so 60 becomes 60000.
     */
    override val date = Date((connectycubeMessage.dateSent * 1000))
    override val message: String = connectycubeMessage.body

    override val id = connectycubeMessage.id.toString()

    override val senderId by lazy { connectycubeMessage.senderId }

    override val isSent: Boolean by lazy {
        val listId = connectycubeMessage.deliveredIds

        // The message counts as sent once any id other than the current user's is in the delivered
        // list. A null list gives false.
        listId?.find { id ->
            id != currentUserId
        } != null

    }

    // Read by someone other than the sender, or received from another user
    override val isRead by lazy {
        val users = connectycubeMessage.readIds

        var isRead =
            users?.find { it != senderId } != null

        // When no one but the sender has read it, a message from another user still counts as
        // read. A null sender counts as the current user.
        if (!isRead) {
            val senderIsCurrentUser =
                senderId == null || senderId == currentUserId

            isRead = !senderIsCurrentUser
        }

        isRead
    }

    override val imagePath: String?
        get() = attachment?.url

    /**
     * This is null when the message has no attachment list or the list is empty.
     */
    private val attachment: ConnectycubeAttachment?
        get() = connectycubeMessage.attachments?.firstOrNull()

    /**
     * Comparing the flags lets DiffUtil redraw a row when its status changes. hashCode uses only
     * id, which still agrees with this, because equal messages share an id.
     */
    override fun equals(other: Any?): Boolean {
        return if (other is ChatMessage)
            this.id == other.id &&
                    this.isRead == other.isRead &&
                    this.isSent == other.isSent
        else
            super.equals(other)
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }
}
