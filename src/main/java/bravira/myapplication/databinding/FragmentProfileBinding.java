/*
 * Declares the profile screen's typed views and its one bindable variable, the ProfileViewModel,
 * leaving setViewModel to FragmentProfileBindingImpl. Static inflate and bind overloads without a
 * component forward with DataBindingUtil's default component; the others call ViewDataBinding with
 * the fragment_profile layout id.
 */
package bravira.myapplication.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import bravira.myapplication.R;
import bravira.myapplication.profile.ProfileViewModel;

/**
 * Base binding for fragment_profile. It carries the ProfileViewModel; the action buttons are
 * marked nullable, so callers reach them with safe calls.
 */
public abstract class FragmentProfileBinding extends ViewDataBinding {

    /**
     * Written only by the subclass setter; null is allowed and read as a non-current, unverified
     * user.
     */
    @Bindable
    protected ProfileViewModel mViewModel;

    @NonNull
    public final ImageView backgroundImage;

    /**
     * May be null, so every read must check; the implementation checks before each visibility
     * change.
     */
    @Nullable
    public final Button btnAccept;

    @Nullable
    public final Button btnReject;

    @Nullable
    public final Button editProfileButton;

    /**
     * Marked non-null, so the implementation sets it without a check, unlike the buttons.
     */
    @NonNull
    public final ImageView ivGender;

    @Nullable
    public final ImageView moreButton;

    /**
     * Only exposed here; no binding expression fills it, so the caller supplies its adapter.
     */
    @NonNull
    public final RecyclerView postList;

    @Nullable
    public final Button verifyEmail;

    /**
     * The eight views arrive already cast from the subclass's bindings array, in this parameter
     * order.
     */
    protected FragmentProfileBinding(Object _bindingComponent, View _root, int _localFieldCount,
            ImageView backgroundImage, Button btnAccept, Button btnReject, Button editProfileButton,
            ImageView ivGender, ImageView moreButton, RecyclerView postList, Button verifyEmail) {
        super(_bindingComponent, _root, _localFieldCount);
        this.backgroundImage = backgroundImage;
        this.btnAccept = btnAccept;
        this.btnReject = btnReject;
        this.editProfileButton = editProfileButton;
        this.ivGender = ivGender;
        this.moreButton = moreButton;
        this.postList = postList;
        this.verifyEmail = verifyEmail;
    }

    /**
     * The implementation stores the model and schedules a rebind; texts and visibilities change on
     * the next pass.
     */
    public abstract void setViewModel(@Nullable ProfileViewModel ViewModel);

    /**
     * Returns the last model set, which may be null.
     */
    @Nullable
    public ProfileViewModel getViewModel() {
        return mViewModel;
    }

    @NonNull
    public static FragmentProfileBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        // Forwards with the default component to the four-argument overload below.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    /**
     * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.fragment_profile, root, attachToRoot, component)
     */
    @NonNull
    @Deprecated
    public static FragmentProfileBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // Inflates fragment_profile and returns its binding. When attachToRoot is true, the
        // inflated view is added to root.
        return ViewDataBinding.<FragmentProfileBinding>inflateInternal(inflater, R.layout.fragment_profile, root, attachToRoot, component);
    }

    @NonNull
    public static FragmentProfileBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    /**
     * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.fragment_profile, null, false, component)
     */
    @NonNull
    @Deprecated
    public static FragmentProfileBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        // With a null parent nothing is attached; the caller adds the returned root view.
        return ViewDataBinding.<FragmentProfileBinding>inflateInternal(inflater, R.layout.fragment_profile, null, false, component);
    }

    /**
     * The view must have been inflated from fragment_profile, because the result is cast to this
     * type.
     */
    public static FragmentProfileBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    /**
     * @Deprecated Use DataBindingUtil.bind(view, component)
     */
    @Deprecated
    public static FragmentProfileBinding bind(@NonNull View view, @Nullable Object component) {
        // The layout id tells the lookup which binding class to build for the view.
        return (FragmentProfileBinding)bind(component, view, R.layout.fragment_profile);
    }
}
