/*
 * Declares the typed views and the two bindable variables of the outgoing chat row, leaving the
 * setters to ChatOutcomingItemBindingImpl. The getters read the protected fields that the
 * implementation's setters write. The static inflate and bind overloads without a component pass
 * DataBindingUtil's default component to the overloads that take one, which call into
 * ViewDataBinding with the chat_outcoming_item layout id.
 */
package bravira.myapplication.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import bravira.myapplication.R;
import bravira.myapplication.messenger.chat.ChatMessage;

/**
 * Base binding for chat_outcoming_item. It carries two bindable variables, an image-message flag
 * and the ChatMessage, plus four non-null views.
 */
public abstract class ChatOutcomingItemBinding extends ViewDataBinding {

    /**
     * Written only by the subclass setter; may be null, and null is read as false when visibility
     * is set.
     */
    @Bindable
    protected Boolean mIsImageMessage;

    @Bindable
    protected ChatMessage mMessage;

    /**
     * Filled from the bindings array in the constructor and never reassigned, so callers may hold
     * the reference.
     */
    @NonNull
    public final ImageView chatImage;

    /**
     * Exposed for callers; the implementation's executeBindings does not change it.
     */
    @NonNull
    public final ImageView iconReadStatus;

    @NonNull
    public final TextView textMessageBody;

    @NonNull
    public final TextView textMessageDate;

    /**
     * _localFieldCount is the number of observable fields the subclass watches; the implementation
     * passes 0.
     */
    protected ChatOutcomingItemBinding(Object _bindingComponent, View _root, int _localFieldCount,
            ImageView chatImage, ImageView iconReadStatus, TextView textMessageBody,
            TextView textMessageDate) {
        super(_bindingComponent, _root, _localFieldCount);
        this.chatImage = chatImage;
        this.iconReadStatus = iconReadStatus;
        this.textMessageBody = textMessageBody;
        this.textMessageDate = textMessageDate;
    }

    /**
     * The implementation stores the flag, marks it dirty and schedules a rebind; the views change
     * later, not in this call.
     */
    public abstract void setIsImageMessage(@Nullable Boolean IsImageMessage);

    /**
     * Returns the last value set, which may be null; it is not read back from the views.
     */
    @Nullable
    public Boolean getIsImageMessage() {
        return mIsImageMessage;
    }

    public abstract void setMessage(@Nullable ChatMessage Message);

    @Nullable
    public ChatMessage getMessage() {
        return mMessage;
    }

    @NonNull
    public static ChatOutcomingItemBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        // Forwards with the default component to the four-argument overload below.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    /**
     * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.chat_outcoming_item, root, attachToRoot, component)
     */
    @NonNull
    @Deprecated
    public static ChatOutcomingItemBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // Inflates chat_outcoming_item and returns its binding. When attachToRoot is true, the
        // inflated view is added to root.
        return ViewDataBinding.<ChatOutcomingItemBinding>inflateInternal(inflater, R.layout.chat_outcoming_item, root, attachToRoot, component);
    }

    @NonNull
    public static ChatOutcomingItemBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    /**
     * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.chat_outcoming_item, null, false, component)
     */
    @NonNull
    @Deprecated
    public static ChatOutcomingItemBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        // With a null parent nothing is attached; the caller adds the returned root view itself.
        return ViewDataBinding.<ChatOutcomingItemBinding>inflateInternal(inflater, R.layout.chat_outcoming_item, null, false, component);
    }

    /**
     * The view must have been inflated from chat_outcoming_item, because the result is cast to this
     * type.
     */
    public static ChatOutcomingItemBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    /**
     * @Deprecated Use DataBindingUtil.bind(view, component)
     */
    @Deprecated
    public static ChatOutcomingItemBinding bind(@NonNull View view, @Nullable Object component) {
        // The layout id tells the lookup which binding class to build for the view.
        return (ChatOutcomingItemBinding)bind(component, view, R.layout.chat_outcoming_item);
    }
}
