package bravira.myapplication.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.chauthai.swipereveallayout.SwipeRevealLayout;

import bravira.myapplication.R;
import bravira.myapplication.messenger.conversation.Conversation;

/**
 * Base binding for list_item_chat, one row of the conversation list. It carries the bound
 * Conversation; the swipe layout is the row's root.
 */
public abstract class ListItemChatBinding extends ViewDataBinding {

    @Bindable
    protected Conversation mConversation;

    @NonNull
    public final FrameLayout actionDeleteButton;

    @NonNull
    public final LinearLayout chatContainer;

    @NonNull
    public final SwipeRevealLayout swipeRevealLayout;

    @NonNull
    public final ImageView userIcon;

    /**
     * _localFieldCount is the number of observed fields. Subclasses must pass the views in exactly
     * this parameter order.
     */
    protected ListItemChatBinding(Object _bindingComponent, View _root, int _localFieldCount,
            FrameLayout actionDeleteButton, LinearLayout chatContainer,
            SwipeRevealLayout swipeRevealLayout, ImageView userIcon) {
        super(_bindingComponent, _root, _localFieldCount);
        this.actionDeleteButton = actionDeleteButton;
        this.chatContainer = chatContainer;
        this.swipeRevealLayout = swipeRevealLayout;
        this.userIcon = userIcon;
    }

    /**
     * Declared abstract here, so the concrete binding decides how a new value is stored and
     * rebound.
     */
    public abstract void setConversation(@Nullable Conversation Conversation);

    @Nullable
    public Conversation getConversation() {
        return mConversation;
    }

    /**
     * Shortcut that uses the default binding component.
     */
    @NonNull
    public static ListItemChatBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    /**
     * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.list_item_chat, root, attachToRoot, component)
     */
    @NonNull
    @Deprecated
    public static ListItemChatBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // Inflates list_item_chat and returns its binding. When attachToRoot is true, the
        // inflated view is added to root.
        return ViewDataBinding.<ListItemChatBinding>inflateInternal(inflater, R.layout.list_item_chat, root, attachToRoot, component);
    }

    @NonNull
    public static ListItemChatBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    /**
     * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.list_item_chat, null, false, component)
     */
    @NonNull
    @Deprecated
    public static ListItemChatBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        // Passes a null root and false for attachToRoot, so the inflated view is attached to no
        // parent.
        return ViewDataBinding.<ListItemChatBinding>inflateInternal(inflater, R.layout.list_item_chat, null, false, component);
    }

    /**
     * The view must have been inflated from list_item_chat, because the result is cast to this
     * type.
     */
    public static ListItemChatBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    /**
     * @Deprecated Use DataBindingUtil.bind(view, component)
     */
    @Deprecated
    public static ListItemChatBinding bind(@NonNull View view, @Nullable Object component) {
        return (ListItemChatBinding)bind(component, view, R.layout.list_item_chat);
    }
}
