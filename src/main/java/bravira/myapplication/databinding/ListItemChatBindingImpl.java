/*
 * Turns one Conversation into the four text views of a chat row and reaches three other views by
 * id. setConversation or invalidateAll sets a bit in mDirtyFlags and asks for a rebind. The
 * pending pass then runs executeBindings, which takes and clears the flags under the lock before
 * it reads mConversation. Either bit makes the pass recompute and write every value, so the row is
 * rewritten as a whole each time.
 */
package bravira.myapplication.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import bravira.myapplication.BR;
import bravira.myapplication.R;

/**
 * Concrete binding for list_item_chat. The conversation supplies the title, the date of the last
 * update, the last message and the unread count; the count is hidden when it is 0.
 */
public class ListItemChatBindingImpl extends ListItemChatBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Slot 0 is the root and slots 1 to 4 are the bound text views (tags binding_1 to
        // binding_4), so the ids start at 5.
        sViewsWithIds = new SparseIntArray();
        // These three views are found by id rather than by tag, in slots 5 to 7.
        sViewsWithIds.put(R.id.action_delete_button, 5);
        sViewsWithIds.put(R.id.chat_container, 6);
        sViewsWithIds.put(R.id.user_icon, 7);
    }
    // views
    @NonNull
    private final android.widget.TextView mboundView1;
    @NonNull
    private final android.widget.TextView mboundView2;
    @NonNull
    private final android.widget.TextView mboundView3;
    @NonNull
    private final android.widget.TextView mboundView4;

    public ListItemChatBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 8 is the root, the four tagged views and the three id slots registered above.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }
    private ListItemChatBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // No observed fields are used. The casts pick slots in constructor-parameter order; the
        // root itself is the swipe layout.
        super(bindingComponent, root, 0
            , (android.widget.FrameLayout) bindings[5]
            , (android.widget.LinearLayout) bindings[6]
            , (com.chauthai.swipereveallayout.SwipeRevealLayout) bindings[0]
            , (android.widget.ImageView) bindings[7]
            );
        // The text views in slots 1 to 4 have no id, so only these private fields reach them;
        // clearing each tag removes its binding_N marker once it has been used.
        this.mboundView1 = (android.widget.TextView) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView2 = (android.widget.TextView) bindings[2];
        this.mboundView2.setTag(null);
        this.mboundView3 = (android.widget.TextView) bindings[3];
        this.mboundView3.setTag(null);
        this.mboundView4 = (android.widget.TextView) bindings[4];
        this.mboundView4.setTag(null);
        // The root is also the swipe layout, so its tag is cleared through that field before
        // setRootTag ties this binding to the root.
        this.swipeRevealLayout.setTag(null);
        setRootTag(root);
        // Runs a first full pass, so before any conversation is set the title and message are
        // null, the date is empty and the unread view holds "0" but is GONE.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x1 conversation, 0x2 everything (null bindings).
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit means a setter or invalidateAll has run since the last executeBindings.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only BR.conversation is accepted; any other id returns false and changes nothing. A
        // value that is not a Conversation fails the cast with a ClassCastException.
        if (BR.conversation == variableId) {
            setConversation((bravira.myapplication.messenger.conversation.Conversation) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setConversation(@Nullable bravira.myapplication.messenger.conversation.Conversation Conversation) {
        this.mConversation = Conversation;
        synchronized(this) {
            // The views are not touched here; they change only when the requested rebind runs
            // executeBindings.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.conversation);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Taking and clearing the flags in one locked step means that a setter running after
            // this point sets a new bit and gets a pass of its own.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        bravira.myapplication.messenger.conversation.Conversation conversation = mConversation;
        java.lang.String conversationTitle = null;
        java.util.Date conversationDate = null;
        java.lang.String conversationDateJavaLangObjectNullConversationAdapterDateFormatFormatConversationDate = null;
        java.lang.String conversationLastMessage = null;
        int conversationUnreadMessageCount = 0;
        java.lang.String stringValueOfConversationUnreadMessageCount = null;
        int conversationUnreadMessageCountInt0ViewVISIBLEViewGONE = 0;

        // The mask 0x3 covers both bits, so a new conversation and a full invalidate take the same
        // path.
        if ((dirtyFlags & 0x3L) != 0) {
                // With a null conversation the defaults stay: a null title and message, a null
                // date and a count of 0.
                if (conversation != null) {
                    // read conversation.title
                    conversationTitle = conversation.getTitle();
                    // read conversation.date
                    conversationDate = conversation.getDate();
                    // read conversation.lastMessage
                    conversationLastMessage = conversation.getLastMessage();
                    // read conversation.unreadMessageCount
                    conversationUnreadMessageCount = conversation.getUnreadMessageCount();
                }
                // read conversation.date != null ? ConversationAdapter.dateFormat.format(conversation.date) : ""
                conversationDateJavaLangObjectNullConversationAdapterDateFormatFormatConversationDate = ((conversationDate != null) ? (bravira.myapplication.messenger.conversation.ConversationAdapter.dateFormat.format(conversationDate)) : (""));
                // read String.valueOf(conversation.unreadMessageCount)
                stringValueOfConversationUnreadMessageCount = java.lang.String.valueOf(conversationUnreadMessageCount);
                // read conversation.unreadMessageCount > 0 ? View.VISIBLE : View.GONE
                conversationUnreadMessageCountInt0ViewVISIBLEViewGONE = ((conversationUnreadMessageCount > 0) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
        }
        // batch finished
        if ((dirtyFlags & 0x3L) != 0) {
            // api target 1
            this.mboundView1.setText(conversationTitle);
            // The date goes through ConversationAdapter.dateFormat, or shows as an empty string
            // when it is null.
            this.mboundView2.setText(conversationDateJavaLangObjectNullConversationAdapterDateFormatFormatConversationDate);
            this.mboundView3.setText(conversationLastMessage);
            // The count is written as text even when it is hidden: for example, 0 gives "0" and
            // GONE, while 3 gives "3" and VISIBLE.
            this.mboundView4.setText(stringValueOfConversationUnreadMessageCount);
            this.mboundView4.setVisibility(conversationUnreadMessageCountInt0ViewVISIBLEViewGONE);
        }
    }
    // Listener Stub Implementations
    // callback impls
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    //end
}
