package bravira.myapplication.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import bravira.myapplication.R;

/**
 * Base binding for profile_picture, one picture slot that login_profile includes three times.
 * It has no variables; bind() is called on each include's root.
 */
public abstract class ProfilePictureBinding extends ViewDataBinding {

    @NonNull
    public final ImageView profileImage;

    @NonNull
    public final FrameLayout profileImageGroup;

    @NonNull
    public final ImageView removeProfileImageBtn;

    @NonNull
    public final FrameLayout uploadNewImageGroup;

    /**
     * _localFieldCount is the number of observed fields. Subclasses must pass the views in exactly
     * this parameter order.
     */
    protected ProfilePictureBinding(Object _bindingComponent, View _root, int _localFieldCount,
            ImageView profileImage, FrameLayout profileImageGroup, ImageView removeProfileImageBtn,
            FrameLayout uploadNewImageGroup) {
        super(_bindingComponent, _root, _localFieldCount);
        this.profileImage = profileImage;
        this.profileImageGroup = profileImageGroup;
        this.removeProfileImageBtn = removeProfileImageBtn;
        this.uploadNewImageGroup = uploadNewImageGroup;
    }

    /**
     * Shortcut that uses the default binding component.
     */
    @NonNull
    public static ProfilePictureBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    /**
     * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.profile_picture, root, attachToRoot, component)
     */
    @NonNull
    @Deprecated
    public static ProfilePictureBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // Inflates profile_picture and returns its binding. When attachToRoot is true, the
        // inflated view is added to root.
        return ViewDataBinding.<ProfilePictureBinding>inflateInternal(inflater, R.layout.profile_picture, root, attachToRoot, component);
    }

    @NonNull
    public static ProfilePictureBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    /**
     * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.profile_picture, null, false, component)
     */
    @NonNull
    @Deprecated
    public static ProfilePictureBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        // Passes a null root and false for attachToRoot, so the inflated view is attached to no
        // parent.
        return ViewDataBinding.<ProfilePictureBinding>inflateInternal(inflater, R.layout.profile_picture, null, false, component);
    }

    /**
     * The view must have been inflated from profile_picture, because the result is cast to this
     * type.
     */
    public static ProfilePictureBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    /**
     * @Deprecated Use DataBindingUtil.bind(view, component)
     */
    @Deprecated
    public static ProfilePictureBinding bind(@NonNull View view, @Nullable Object component) {
        return (ProfilePictureBinding)bind(component, view, R.layout.profile_picture);
    }
}
