/*
 * Feeds Conversation items into a RecyclerView of swipeable chat rows. ListAdapter diffs each
 * submitted list with ConversationDiffCallback: rows are matched by id and rebound only when the
 * title, date, last message or unread count changes. onBindViewHolder gives each row its
 * conversation and the ChatHandler, picks an icon from a resource array, and registers the row's
 * SwipeRevealLayout with a shared ViewBinderHelper under a string key. Tapping a row opens the
 * chat, and the delete button revealed by swiping deletes it.
 */
package bravira.myapplication.messenger.conversation;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.chauthai.swipereveallayout.ViewBinderHelper;

import java.text.DateFormat;
import java.util.Date;
import java.util.Objects;

import bravira.myapplication.R;
import bravira.myapplication.databinding.ListItemChatBinding;

public class ConversationAdapter extends ListAdapter<Conversation, ConversationAdapter.ViewHolder>{

    /**
     * Short, locale-dependent date format, created once when the class loads and shared by all
     * instances.
     */
    public static final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);

    /**
     * One helper per adapter records each row's open or closed swipe state under the key given in
     * onBindViewHolder, so the state follows the key and not the recycled view.
     */
    private final ViewBinderHelper viewBinderHelper = new ViewBinderHelper();

    private ChatHandler chatHandler;
    private TypedArray userIcons;





    public ConversationAdapter(Context context, ChatHandler chatHandler) {
        super(new ConversationAdapter.ConversationDiffCallback());
        // The usericon array is loaded once per adapter, and onBindViewHolder indexes it from 0 up
        // to 50.
        userIcons = context.getResources().obtainTypedArray(R.array.usericon);
        this.chatHandler = chatHandler;
    }

    @Override
    public ConversationAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ListItemChatBinding binding = ListItemChatBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
        return new ViewHolder(binding);
    }

    @Override
    public void onBindViewHolder(ConversationAdapter.ViewHolder holder, int position) {
        Conversation item = getItem(position);
        holder.bind(item, chatHandler);

        // Pick one of the 51 user icons from the title's hash (0 for a dialog without a name)
        Drawable drawable = userIcons.getDrawable(Math.abs( Objects.hashCode(item.getTitle()) ) % 51);
        holder.binding.userIcon.setImageDrawable(drawable);
        // The swipe key joins the position and the title. For example, position 3 with title
        // "Team" gives "3Team", and a null title gives "3null". Because the position is part of
        // the key, a conversation that moves to another position gets a separate swipe state.
        viewBinderHelper.bind(holder.swipeRevealLayout, position+item.getTitle());
    }


    static class ConversationDiffCallback extends DiffUtil.ItemCallback<Conversation>{


        @Override
        public boolean areItemsTheSame(@NonNull Conversation oldItem, @NonNull Conversation newItem) {
            // Identity depends on id alone, so an old item with a null id throws here.
            return oldItem.getId().equals(newItem.getId());
        }

        @Override
        public boolean areContentsTheSame(@NonNull Conversation oldItem, @NonNull Conversation newItem) {

            String oldTitle = oldItem.getTitle();
            Date oldDate = oldItem.getDate();
            String oldLastMsg = oldItem.getLastMessage();
            int oldUnreadMessageCount = oldItem.getUnreadMessageCount();

            String newTitle = newItem.getTitle();
            Date newDate = newItem.getDate();
            String newLastMsg = newItem.getLastMessage();
            int newUnreadMessageCount = newItem.getUnreadMessageCount();

            // Title, date and last message each count as equal when both values are equal or both
            // are null, and the unread counts must match exactly. A false result makes ListAdapter
            // rebind the row while keeping its position.
            return ((oldTitle != null && oldTitle.equals(newTitle)) || (oldTitle == null && newTitle == null))
                    && ((oldDate != null && oldDate.equals(newDate)) || (oldDate == null && newDate == null))
                    && ((oldLastMsg != null && oldLastMsg.equals(newLastMsg)) || (oldLastMsg == null && newLastMsg == null))
                    && (oldUnreadMessageCount == newUnreadMessageCount);
        }
    }

    /**
     * Keeps the binding and the views taken from it, so binding a row does not look them up again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder{

        private final ListItemChatBinding binding;
        SwipeRevealLayout swipeRevealLayout;
        ImageView userIcon;
        View conversationContainerView;

        ViewHolder(ListItemChatBinding binding){
            super(binding.getRoot());
            this.binding = binding;
            this.swipeRevealLayout = binding.swipeRevealLayout;
            this.userIcon = binding.userIcon;
            this.conversationContainerView = binding.chatContainer;
        }

        /**
         * Sets the conversation on the data binding for the row's text and sets both click
         * listeners again on every bind. A recycled view therefore acts on the conversation it
         * currently shows, not on an earlier one.
         */
        void bind(final Conversation conversation,final ChatHandler chatHandler) {
            binding.setConversation(conversation);
            conversationContainerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The open action is skipped when the adapter was given no handler.
                    if(chatHandler != null) {
                        chatHandler.openChat(conversation);
                    }
                }
            });

            binding.actionDeleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chatHandler.deleteChat(conversation);
                }
            });

        }
    }

    /**
     * Callbacks supplied by the hosting screen. Each one receives the conversation of the row that
     * was tapped.
     */
    public interface ChatHandler{
        void deleteChat(@NonNull final Conversation conversation);

        void openChat(@NonNull final Conversation conversation);
    }
}
