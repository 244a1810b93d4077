/*
 * Shows chat messages in a RecyclerView list as incoming or outgoing bubbles, each either text or
 * image. getItemViewType chooses one of four type codes from the sender and whether there is an
 * image path. onCreateViewHolder maps that code to one of two holder classes, and the code's image
 * flag is fixed on the holder's binding. onBindViewHolder then passes the message to the holder,
 * which binds it, loads any image with Glide and sets the read or sent icon. The DiffUtil callback
 * treats messages as the same item by id and redraws them when ChatMessage.equals reports a
 * change.
 */
package bravira.myapplication.messenger.chat

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.connectycube.chat.ConnectycubeChatService
import com.connectycube.users.model.ConnectycubeUser
import bravira.myapplication.R
import bravira.myapplication.databinding.ChatIncomingItemBinding
import bravira.myapplication.databinding.ChatOutcomingItemBinding

class ChatAdapter(

    private val context: Context

) : ListAdapter<ChatMessage, ChatAdapter.ChatMessageViewHolder>(ChatMessageDiffCallback()) {

    /**
     * getItemViewType returns these codes and onCreateViewHolder switches on them, so each value
     * must be distinct.
     */
    companion object {

        const val TEXT_OUTCOMING = 1
        const val TEXT_INCOMING = 2
        const val ATTACH_IMAGE_OUTCOMING = 3
        const val ATTACH_IMAGE_INCOMING = 4
    }

    /**
     * This is read once when the adapter is created, so a later change of the logged-in user is
     * not seen here.
     */
    private val currentChatUser: ConnectycubeUser = ConnectycubeChatService.getInstance().user

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChatMessageViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context);

        return when (viewType) {

            // Both outgoing types inflate the same layout, and the boolean tells the binding
            // whether to show the image.
            TEXT_OUTCOMING -> ChatOutcomingViewHolder(
                DataBindingUtil.inflate(
                    layoutInflater,
                    R.layout.chat_outcoming_item,
                    parent, false
                ),
                false
            )
            ATTACH_IMAGE_OUTCOMING -> ChatOutcomingViewHolder(
                DataBindingUtil.inflate(
                    layoutInflater,
                    R.layout.chat_outcoming_item,
                    parent,
                    false
                ),
                true
            )

            ATTACH_IMAGE_INCOMING -> ChatIncomingViewHolder(
                DataBindingUtil.inflate(
                    layoutInflater,
                    R.layout.chat_incoming_item,
                    parent,
                    false
                ),
                true
            )


            else ->
                ChatIncomingViewHolder(
                    DataBindingUtil.inflate(
                        layoutInflater,
                        R.layout.chat_incoming_item,
                        parent,
                        false
                    ),
                    false
                )
        }
    }

    override fun onBindViewHolder(holder: ChatMessageViewHolder, position: Int) {
        holder.bind(getItem(position));
    }

    override fun getItemViewType(position: Int): Int {
        val chatMessage = getItem(position)
        // A null senderId counts as outgoing. With current user id 5, a sender of 7 is incoming,
        // while a sender of 5 or null is outgoing.
        val isIncoming =
            chatMessage.senderId != currentChatUser.id && chatMessage.senderId != null
        // The image flag depends only on imagePath being non-null, not on the message text.
        val hasAttachments = chatMessage.imagePath != null

        if (isIncoming) {
            return if (hasAttachments) {
                ATTACH_IMAGE_INCOMING
            } else {
                TEXT_INCOMING
            }
        } else {
            return if (hasAttachments) {
                ATTACH_IMAGE_OUTCOMING
            } else {
                TEXT_OUTCOMING
            }
        }
    }

    /**
     * isImageMessage comes from the view type. RecyclerView reuses a holder only for the same
     * type, so the flag stays valid on every rebind.
     */
    abstract class ChatMessageViewHolder(view: View, protected val isImageMessage: Boolean) :
        RecyclerView.ViewHolder(view) {

        val context: Context = view.context

        abstract fun bind(message: ChatMessage)

        fun loadImage(imageView: ImageView, imagePath: String) {
            // The image is requested at a square size taken from a dimension resource, and the
            // placeholder colour shows while it loads.
            val size = context.resources.getDimensionPixelSize(R.dimen.chat_message_image_size)

            Glide
                .with(context)
                .load(imagePath)
                .placeholder(R.color.gradient_end_color)
                .override(size, size)
                .into(imageView)
        }

        fun updateReadStatus(imageView: ImageView, message: ChatMessage) {
            // Read is checked before sent, so a read message shows only the read icon. If neither
            // is true, GONE hides the icon and frees its space.
            when {
                message.isRead -> {
                    imageView.setImageResource(R.drawable.message_read)
                    imageView.visibility = View.VISIBLE
                }
                message.isSent -> {
                    imageView.setImageResource(R.drawable.message_sent)
                    imageView.visibility = View.VISIBLE
                }
                else -> imageView.visibility = View.GONE
            }
        }
    }

    class ChatIncomingViewHolder(
        private val binding: ChatIncomingItemBinding,
        isImageMessage: Boolean
    ) : ChatMessageViewHolder(binding.root, isImageMessage) {

        init {
            binding.isImageMessage = isImageMessage
        }

        override fun bind(message: ChatMessage) {
            binding.message = message
            // The image is loaded only when a path exists, and a text message leaves chatImage as
            // it is.
            message.imagePath?.let { loadImage(binding.chatImage, it) }
            updateReadStatus(binding.iconReadStatus, message)
        }
    }

    class ChatOutcomingViewHolder(
        val binding: ChatOutcomingItemBinding,
        isImageMessage: Boolean
    ) : ChatMessageViewHolder(binding.root, isImageMessage) {

        init {
            binding.isImageMessage = isImageMessage
        }

        override fun bind(message: ChatMessage) {
            binding.message = message
            message.imagePath?.let { loadImage(binding.chatImage, it) }
            updateReadStatus(binding.iconReadStatus, message)
        }
    }

    class ChatMessageDiffCallback : DiffUtil.ItemCallback<ChatMessage>() {
        override fun areItemsTheSame(oldItem: ChatMessage, newItem: ChatMessage): Boolean {
            // Both items count as the same row when their ids match, even if other fields differ.
            return oldItem.id == newItem.id
        }

        override fun areContentsTheSame(oldItem: ChatMessage, newItem: ChatMessage): Boolean {
            // This uses ChatMessage.equals. The shown implementation compares only id, isRead and
            // isSent, so a changed body alone does not redraw the row.
            return oldItem == newItem
        }
    }
}
