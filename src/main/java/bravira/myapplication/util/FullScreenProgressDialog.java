package bravira.myapplication.util;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * A spinner over the whole screen, shown while a screen waits for the network. Screens may call
 * dismiss() whether or not the dialog was shown.
 */
public class FullScreenProgressDialog extends DialogFragment {

    public static FullScreenProgressDialog newInstance() {
        return new FullScreenProgressDialog();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = new Dialog(requireContext(), android.R.style.Theme_Translucent_NoTitleBar);
        FrameLayout root = new FrameLayout(requireContext());
        root.setBackgroundColor(Color.argb(0x66, 0, 0, 0));
        ProgressBar progressBar = new ProgressBar(requireContext());
        root.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        dialog.setContentView(root);
        return dialog;
    }

    /**
     * A dialog that is already added is not added a second time.
     */
    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        if (isAdded()) {
            return;
        }
        super.show(manager, tag);
    }

    /**
     * Does nothing when the dialog was never shown; otherwise it also works after the screen has
     * saved its state.
     */
    @Override
    public void dismiss() {
        if (getFragmentManager() == null) {
            return;
        }
        super.dismissAllowingStateLoss();
    }
}
