/*
 * Binds the profile screen from a single ProfileViewModel variable. The constructor maps eleven
 * views, clears the tags of the root and the two text views, and invalidateAll requests a full
 * bind. setViewModel sets one dirty bit and requests a rebind. executeBindings reads the name,
 * description, current-user and verified values in one batch and then applies two texts and five
 * visibilities, skipping buttons that are null.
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
 * Concrete binding for fragment_profile. The view model supplies the user name and description.
 * Settings and edit are shown on the signed-in user's own profile (verify-email only while the
 * address is unverified); accept and reject are shown on anyone else's.
 */
public class FragmentProfileBindingImpl extends FragmentProfileBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Slot 0 is the root and slots 1 and 2 are the bound text views (tags binding_1 and
        // binding_2), so the ids start at 3.
        sViewsWithIds = new SparseIntArray();
        // Slot order here decides which index each cast in the private constructor reads, so
        // changing a number means changing that cast too.
        sViewsWithIds.put(R.id.background_image, 3);
        sViewsWithIds.put(R.id.more_button, 4);
        sViewsWithIds.put(R.id.iv_gender, 5);
        sViewsWithIds.put(R.id.edit_profile_button, 6);
        sViewsWithIds.put(R.id.verify_email, 7);
        sViewsWithIds.put(R.id.btn_accept, 8);
        sViewsWithIds.put(R.id.btn_reject, 9);
        sViewsWithIds.put(R.id.post_list, 10);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;
    @NonNull
    private final android.widget.TextView mboundView1;
    @NonNull
    private final android.widget.TextView mboundView2;

    /**
     * mapBindings fills an eleven-element array from the inflated hierarchy; ids missing from the
     * hierarchy leave their slot null.
     */
    public FragmentProfileBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 11 is the root, the two tagged views and the eight id slots registered above.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds));
    }
    private FragmentProfileBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // No observed fields are used. The casts pick slots in constructor-parameter order, for
        // example btnAccept comes from slot 8.
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[3]
            , (android.widget.Button) bindings[8]
            , (android.widget.Button) bindings[9]
            , (android.widget.Button) bindings[6]
            , (android.widget.ImageView) bindings[5]
            , (android.widget.ImageView) bindings[4]
            , (androidx.recyclerview.widget.RecyclerView) bindings[10]
            , (android.widget.Button) bindings[7]
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        // Slots 1 and 2 hold the name and description texts; they are written directly and are not
        // exposed as public fields.
        this.mboundView1 = (android.widget.TextView) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView2 = (android.widget.TextView) bindings[2];
        this.mboundView2.setTag(null);
        // Stores this binding on the root view so a later lookup on the same root returns this
        // instance.
        setRootTag(root);
        // Replaces the initial all-ones mDirtyFlags with the full-refresh bit 0x2 and schedules
        // the first bind.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x1 viewModel, 0x2 everything (null bindings).
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any bit left means setViewModel or invalidateAll has run since the last
            // executeBindings.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only BR.viewModel is accepted; any other id returns false and stores nothing.
     */
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (BR.viewModel == variableId) {
            // A value of another type throws ClassCastException before the field changes.
            setViewModel((bravira.myapplication.profile.ProfileViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(@Nullable bravira.myapplication.profile.ProfileViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // Bit 0x1 and the full-refresh bit 0x2 both fall in mask 0x3, so a new model rewrites
            // every bound view.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Local field count is 0, so no observed field ever calls back here.
        switch (localFieldId) {
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Read and clear under one lock, so a setViewModel during this pass sets its bit again for
        // the next pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // A local copy keeps all reads in this pass on the same model if the field is replaced
        // meanwhile.
        bravira.myapplication.profile.ProfileViewModel viewModel = mViewModel;
        java.lang.String viewModelUserName = null;
        java.lang.String viewModelUserDescription = null;
        boolean viewModelIsCurrentUser = false;
        boolean viewModelEmailVerified = false;
        int viewModelIsCurrentUserViewVISIBLEViewGONE = 0;
        int viewModelIsCurrentUserViewGONEViewVISIBLE = 0;
        int viewModelIsCurrentUserViewModelEmailVerifiedViewVISIBLEViewGONE = 0;

        // Example: isCurrentUser true with emailVerified false gives edit and more VISIBLE, accept
        // and reject GONE, and verify VISIBLE; with emailVerified true only verify turns GONE.
        if ((dirtyFlags & 0x3L) != 0) {
                // With a null model the four values keep their defaults, so the texts become null,
                // accept and reject VISIBLE, and edit, more and verify GONE.
                if (viewModel != null) {
                    // read viewModel.userName
                    viewModelUserName = viewModel.getUserName();
                    // read viewModel.userDescription
                    viewModelUserDescription = viewModel.getUserDescription();
                    // read viewModel.isCurrentUser
                    viewModelIsCurrentUser = viewModel.isCurrentUser();
                    // read viewModel.emailVerified
                    viewModelEmailVerified = viewModel.getEmailVerified();
                }
                // read viewModel.isCurrentUser ? View.VISIBLE : View.GONE
                viewModelIsCurrentUserViewVISIBLEViewGONE = ((viewModelIsCurrentUser) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
                // read viewModel.isCurrentUser ? View.GONE : View.VISIBLE
                viewModelIsCurrentUserViewGONEViewVISIBLE = ((viewModelIsCurrentUser) ? (android.view.View.GONE) : (android.view.View.VISIBLE));
                // read viewModel.isCurrentUser && !viewModel.emailVerified ? View.VISIBLE : View.GONE
                viewModelIsCurrentUserViewModelEmailVerifiedViewVISIBLEViewGONE = ((viewModelIsCurrentUser && !viewModelEmailVerified) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
        }
        // batch finished
        if ((dirtyFlags & 0x3L) != 0) {
            // api target 1
            this.mboundView1.setText(viewModelUserName);
            this.mboundView2.setText(viewModelUserDescription);
            // Each nullable view is checked on its own; a missing one is skipped while the others
            // still update.
            if (this.btnAccept != null) {
                this.btnAccept.setVisibility(viewModelIsCurrentUserViewGONEViewVISIBLE);
            }
            if (this.btnReject != null) {
                this.btnReject.setVisibility(viewModelIsCurrentUserViewGONEViewVISIBLE);
            }
            if (this.editProfileButton != null) {
                this.editProfileButton.setVisibility(viewModelIsCurrentUserViewVISIBLEViewGONE);
            }
            if (this.moreButton != null) {
                this.moreButton.setVisibility(viewModelIsCurrentUserViewVISIBLEViewGONE);
            }
            if (this.verifyEmail != null) {
                // Visible only when both conditions hold, so another user's profile never shows
                // it, whatever that user's emailVerified value.
                this.verifyEmail.setVisibility(viewModelIsCurrentUserViewModelEmailVerifiedViewVISIBLEViewGONE);
            }
        }
    }
    // Listener Stub Implementations
    // callback impls
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    //end
}
