/*
 * Holds typed references to the views of the activity_conversations_list layout and offers static
 * factories that either inflate that layout or wrap a view already inflated from it. The overloads
 * without a component pass DataBindingUtil's default component on to the overloads that take one,
 * and those hand the layout id to ViewDataBinding. A subclass supplies every view through the
 * protected constructor, so each field is set exactly once and never changes afterwards.
 */
package bravira.myapplication.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import bravira.myapplication.R;
import bravira.myapplication.util.StatusBarView;

public abstract class ActivityConversationsListBinding extends ViewDataBinding {

    @NonNull
    public final RecyclerView conversationsList;

    @NonNull
    public final StatusBarView statusBar;

    @NonNull
    public final TextView title;

    @NonNull
    public final LinearLayout waitingConversationsContainer;

    @NonNull
    public final RecyclerView waitingConversationsList;

    /**
     * The view found under R.id.wating; the subclass fills it from bindings[3].
     */
    @NonNull
    public final TextView wating;

    /**
     * _localFieldCount tells ViewDataBinding how many observable fields to track; the subclass
     * passes 0.
     */
    protected ActivityConversationsListBinding(Object _bindingComponent, View _root, int _localFieldCount,
            RecyclerView conversationsList, StatusBarView statusBar, TextView title,
            LinearLayout waitingConversationsContainer, RecyclerView waitingConversationsList,
            TextView wating) {
        super(_bindingComponent, _root, _localFieldCount);
        this.conversationsList = conversationsList;
        this.statusBar = statusBar;
        this.title = title;
        this.waitingConversationsContainer = waitingConversationsContainer;
        this.waitingConversationsList = waitingConversationsList;
        this.wating = wating;
    }

    /**
     * Same as the four-argument overload using DataBindingUtil's default component; with
     * attachToRoot true the inflated root is added to root.
     */
    @NonNull
    public static ActivityConversationsListBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    /**
     * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.activity_conversations_list, root, attachToRoot, component)
     */
    @NonNull
    @Deprecated
    public static ActivityConversationsListBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<ActivityConversationsListBinding>inflateInternal(inflater, R.layout.activity_conversations_list, root, attachToRoot, component);
    }

    /**
     * With no parent, the layout is inflated detached, as the overload below passes a null root
     * and attachToRoot false.
     */
    @NonNull
    public static ActivityConversationsListBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    /**
     * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.activity_conversations_list, null, false, component)
     */
    @NonNull
    @Deprecated
    public static ActivityConversationsListBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        return ViewDataBinding.<ActivityConversationsListBinding>inflateInternal(inflater, R.layout.activity_conversations_list, null, false, component);
    }

    /**
     * Wraps a view that was already inflated from this layout instead of inflating a new one.
     */
    public static ActivityConversationsListBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    /**
     * @Deprecated Use DataBindingUtil.bind(view, component)
     */
    @Deprecated
    public static ActivityConversationsListBinding bind(@NonNull View view,
            @Nullable Object component) {
        // The layout id is passed so ViewDataBinding.bind builds the binding for this layout; the
        // result is then cast to this type, which needs the view to come from
        // activity_conversations_list.
        return (ActivityConversationsListBinding)bind(component, view, R.layout.activity_conversations_list);
    }
}
