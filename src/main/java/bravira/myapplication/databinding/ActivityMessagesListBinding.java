/*
 * Holds typed references to the views of the activity_messages_list layout: two header images, a
 * title, a message list, a divider and a send row with an attachment image, a text field and a
 * send button. Static factories either inflate that layout or wrap an already inflated view. The
 * overloads without a component fill in DataBindingUtil's default component and delegate to the
 * ones that take it. Every field is final and set once by the subclass through the protected
 * constructor.
 */
package bravira.myapplication.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import bravira.myapplication.R;

public abstract class ActivityMessagesListBinding extends ViewDataBinding {

    @NonNull
    public final ImageView btnBack;

    @NonNull
    public final ImageView btnMenu;

    @NonNull
    public final ImageView buttonChatAttachment;

    @NonNull
    public final ImageButton buttonChatSend;

    @NonNull
    public final TextView chatTitle;

    /**
     * Typed as a plain View, so only View methods are available on it without a cast.
     */
    @NonNull
    public final View dividerChat;

    @NonNull
    public final EditText editChatMessage;

    @NonNull
    public final LinearLayout layoutChatSendContainer;

    @NonNull
    public final RecyclerView listChatMessages;

    /**
     * The argument order must match the casts in the subclass constructor: btnBack comes from
     * bindings[1], btnMenu from bindings[3] and listChatMessages from bindings[4].
     */
    protected ActivityMessagesListBinding(Object _bindingComponent, View _root, int _localFieldCount,
            ImageView btnBack, ImageView btnMenu, ImageView buttonChatAttachment,
            ImageButton buttonChatSend, TextView chatTitle, View dividerChat,
            EditText editChatMessage, LinearLayout layoutChatSendContainer,
            RecyclerView listChatMessages) {
        super(_bindingComponent, _root, _localFieldCount);
        this.btnBack = btnBack;
        this.btnMenu = btnMenu;
        this.buttonChatAttachment = buttonChatAttachment;
        this.buttonChatSend = buttonChatSend;
        this.chatTitle = chatTitle;
        this.dividerChat = dividerChat;
        this.editChatMessage = editChatMessage;
        this.layoutChatSendContainer = layoutChatSendContainer;
        this.listChatMessages = listChatMessages;
    }

    /**
     * Delegates with DataBindingUtil's default component; with attachToRoot true the inflated root
     * is added to root.
     */
    @NonNull
    public static ActivityMessagesListBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    /**
     * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.activity_messages_list, root, attachToRoot, component)
     */
    @NonNull
    @Deprecated
    public static ActivityMessagesListBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<ActivityMessagesListBinding>inflateInternal(inflater, R.layout.activity_messages_list, root, attachToRoot, component);
    }

    /**
     * Inflates without a parent, which the overload below does by passing a null root and
     * attachToRoot false.
     */
    @NonNull
    public static ActivityMessagesListBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    /**
     * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.activity_messages_list, null, false, component)
     */
    @NonNull
    @Deprecated
    public static ActivityMessagesListBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        return ViewDataBinding.<ActivityMessagesListBinding>inflateInternal(inflater, R.layout.activity_messages_list, null, false, component);
    }

    /**
     * For a view already inflated from this layout; nothing is inflated here.
     */
    public static ActivityMessagesListBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    /**
     * @Deprecated Use DataBindingUtil.bind(view, component)
     */
    @Deprecated
    public static ActivityMessagesListBinding bind(@NonNull View view, @Nullable Object component) {
        // The layout id lets ViewDataBinding.bind build the binding for this layout, and the cast
        // then needs the view to come from activity_messages_list.
        return (ActivityMessagesListBinding)bind(component, view, R.layout.activity_messages_list);
    }
}
