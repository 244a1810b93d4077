/*
 * Shows each ChatRequest as a clickable profile image in a ListAdapter, diffed with
 * ChatRequestDiffItemCallback. Taps are forwarded to the WaitingConversationHandler, which
 * ConversationsListFragment implements to open the requester's profile.
 */
package bravira.myapplication.messenger.conversation

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import bravira.myapplication.databinding.HolderChatRequestBinding
import bravira.myapplication.model.ChatRequest

class WaitingConversationAdapter(val handler: WaitingConversationHandler) :
    ListAdapter<ChatRequest, WaitingConversationAdapter.ViewHolder>(ChatRequestDiffItemCallback()) {
    class ViewHolder(val view: View, binding: HolderChatRequestBinding) : RecyclerView.ViewHolder(view) {
        val imageView: ImageView = binding.imageView
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = HolderChatRequestBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding.root, binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        val imageUrl = item.profileImage
        // When there is no image URL, any Glide load on a recycled holder is cleared, so it does
        // not keep showing an earlier request's picture.
        if (imageUrl == null ||
            Glide.with(holder.imageView).load(imageUrl).into(holder.imageView) == null) {
            Glide.with(holder.imageView).clear(holder.imageView)
        }
        // The listener is set again on every bind so that it captures the item now at this
        // position, not the one the holder showed before.
        holder.imageView.setOnClickListener {
            handler.openChatRequest(item)
        }
    }

    /**
     * Callback for a tapped chat request; the adapter does no navigation of its own.
     */
    interface WaitingConversationHandler {
        fun openChatRequest(chatRequest: ChatRequest)
    }

}
