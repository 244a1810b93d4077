package bravira.myapplication.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import bravira.myapplication.R;

/**
 * Base binding for holder_chat_request, one thumbnail in the chat-request strip. It has no
 * variables.
 */
public abstract class HolderChatRequestBinding extends ViewDataBinding {

    @NonNull
    public final ImageView imageView;

    /**
     * _localFieldCount is the number of observed fields. Subclasses must pass the views in exactly
     * this parameter order.
     */
    protected HolderChatRequestBinding(Object _bindingComponent, View _root, int _localFieldCount,
            ImageView imageView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.imageView = imageView;
    }

    /**
     * Shortcut that uses the default binding component.
     */
    @NonNull
    public static HolderChatRequestBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    /**
     * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.holder_chat_request, root, attachToRoot, component)
     */
    @NonNull
    @Deprecated
    public static HolderChatRequestBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // Inflates holder_chat_request and returns its binding. When attachToRoot is true, the
        // inflated view is added to root.
        return ViewDataBinding.<HolderChatRequestBinding>inflateInternal(inflater, R.layout.holder_chat_request, root, attachToRoot, component);
    }

    @NonNull
    public static HolderChatRequestBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    /**
     * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.holder_chat_request, null, false, component)
     */
    @NonNull
    @Deprecated
    public static HolderChatRequestBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        // Passes a null root and false for attachToRoot, so the inflated view is attached to no
        // parent.
        return ViewDataBinding.<HolderChatRequestBinding>inflateInternal(inflater, R.layout.holder_chat_request, null, false, component);
    }

    /**
     * The view must have been inflated from holder_chat_request, because the result is cast to this
     * type.
     */
    public static HolderChatRequestBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    /**
     * @Deprecated Use DataBindingUtil.bind(view, component)
     */
    @Deprecated
    public static HolderChatRequestBinding bind(@NonNull View view, @Nullable Object component) {
        return (HolderChatRequestBinding)bind(component, view, R.layout.holder_chat_request);
    }
}
