/*
 * Drives the incoming chat row from a ChatMessage and a Boolean image flag. The constructor maps
 * five views, then invalidateAll marks everything dirty and requests a rebind. Each setter stores
 * its value, sets one dirty bit and requests a rebind. executeBindings later takes and clears the
 * bits and touches only the views whose inputs changed, so setting only the message leaves
 * visibility as it was.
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
 * Concrete binding for chat_incoming_item. The message supplies the body and date texts, and the
 * image flag chooses between the body text and the image.
 */
public class ChatIncomingItemBindingImpl extends ChatIncomingItemBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Maps each view id to its slot in the bindings array; these slot numbers decide which
        // cast in the private constructor reads which view.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.text_message_body, 1);
        sViewsWithIds.put(R.id.chat_image, 2);
        sViewsWithIds.put(R.id.icon_read_status, 3);
        sViewsWithIds.put(R.id.text_message_date, 4);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;

    /**
     * mapBindings fills the array from the inflated root, putting the root in slot 0 and each
     * registered id at its slot.
     */
    public ChatIncomingItemBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 5 is the root plus the four id slots registered above.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private ChatIncomingItemBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // No observed fields are used. The casts pick slots in constructor-parameter order.
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[2]
            , (android.widget.ImageView) bindings[3]
            , (android.widget.TextView) bindings[1]
            , (android.widget.TextView) bindings[4]
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Replaces the all-ones start value of mDirtyFlags with the full-refresh bit 0x4, so the
        // first executeBindings writes both visibilities and both texts.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x1 isImageMessage, 0x2 message, 0x4 everything (null bindings).
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false for ids this layout does not use, such as BR.viewModel (4), and stores nothing
     * for them.
     */
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (BR.isImageMessage == variableId) {
            // A value of another type throws ClassCastException before any field changes.
            setIsImageMessage((java.lang.Boolean) variable);
        }
        else if (BR.message == variableId) {
            setMessage((bravira.myapplication.messenger.chat.ChatMessage) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setIsImageMessage(@Nullable java.lang.Boolean IsImageMessage) {
        this.mIsImageMessage = IsImageMessage;
        synchronized(this) {
            // Bit 0x1 feeds only the visibility pair (mask 0x5), so the texts are not rewritten.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.isImageMessage);
        super.requestRebind();
    }
    public void setMessage(@Nullable bravira.myapplication.messenger.chat.ChatMessage Message) {
        this.mMessage = Message;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.message);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered (local field count 0), so no callback is handled and
        // false is returned.
        switch (localFieldId) {
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Read and clear under one lock: a setter that runs during this pass sets its bit again
        // for the next pass instead of having it wiped.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.Boolean isImageMessage = mIsImageMessage;
        bravira.myapplication.messenger.chat.ChatMessage message = mMessage;
        boolean androidxDatabindingViewDataBindingSafeUnboxIsImageMessage = false;
        int isImageMessageViewVISIBLEViewGONE = 0;
        int isImageMessageViewGONEViewVISIBLE = 0;
        java.lang.String messageMessage = null;
        java.lang.String messageDateString = null;

        // Example: after only setMessage the flags are 0x2, and 0x2 & 0x5 is 0, so visibility is
        // left as it was.
        if ((dirtyFlags & 0x5L) != 0) {
                // read isImageMessage; a null flag counts as false (a text message)
                androidxDatabindingViewDataBindingSafeUnboxIsImageMessage = androidx.databinding.ViewDataBinding.safeUnbox(isImageMessage);
                // read isImageMessage ? View.VISIBLE : View.GONE
                isImageMessageViewVISIBLEViewGONE = ((androidxDatabindingViewDataBindingSafeUnboxIsImageMessage) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
                // read isImageMessage ? View.GONE : View.VISIBLE
                isImageMessageViewGONEViewVISIBLE = ((androidxDatabindingViewDataBindingSafeUnboxIsImageMessage) ? (android.view.View.GONE) : (android.view.View.VISIBLE));
        }
        if ((dirtyFlags & 0x6L) != 0) {
                // With a null message both strings stay null, and the body and date texts are set
                // to null.
                if (message != null) {
                    // read message.message
                    messageMessage = message.getMessage();
                    // read message.dateString
                    messageDateString = message.getDateString();
                }
        }
        // batch finished
        if ((dirtyFlags & 0x5L) != 0) {
            // api target 1
            this.chatImage.setVisibility(isImageMessageViewVISIBLEViewGONE);
            // The image and the body text get opposite states, and GONE also drops a view from
            // layout. iconReadStatus is not written in this pass.
            this.textMessageBody.setVisibility(isImageMessageViewGONEViewVISIBLE);
        }
        if ((dirtyFlags & 0x6L) != 0) {
            // api target 1
            this.textMessageBody.setText(messageMessage);
            this.textMessageDate.setText(messageDateString);
        }
    }
    // Listener Stub Implementations
    // callback impls
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    //end
}
