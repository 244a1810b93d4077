/*
 * Describes one chat message as the list shows it, with its sender, image path, read and sent
 * flags, and a formatted date.
 */
package bravira.myapplication.messenger.chat

import java.util.Date

interface ChatMessage {

    val id: String
    val senderId : Int?
    val date : Date
    val message : String
    val imagePath: String?

    val isSent: Boolean
    val isRead: Boolean

    fun getDateString() : String = ConnectycubeChatMessageAdapter.dateFormat.format(date)

    override fun equals(other: Any?): Boolean
}
