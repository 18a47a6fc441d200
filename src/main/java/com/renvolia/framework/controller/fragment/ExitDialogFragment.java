/*
 * Builds a three-button alert whose exit and minimise buttons call back into the host activity,
 * which must implement ExitDialogListener; cancel only dismisses. init stores the theme that
 * onCreateDialog later hands to the builder.
 */
package com.renvolia.framework.controller.fragment;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.renvolia.framework.R;

/**
 * Asks whether to exit, minimise or stay; the host activity is the ExitDialogListener.
 */
public class ExitDialogFragment extends DialogFragment {

    public interface ExitDialogListener {
        void onExit();

        void onMinimise();
    }

    /**
     * Call before the dialog is shown, since setStyle only takes effect before onCreateDialog
     * runs.
     */
    public void init(int themeResId) {
        setStyle(STYLE_NORMAL, themeResId);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Throws ClassCastException when the hosting activity does not implement the listener.
        final ExitDialogListener listener = (ExitDialogListener) requireActivity();
        return new AlertDialog.Builder(requireActivity(), getTheme())
                .setMessage(R.string.exit_dialog_message)
                .setPositiveButton(R.string.exit_dialog_exit, (dialog, which) -> listener.onExit())
                .setNeutralButton(R.string.exit_dialog_minimise, (dialog, which) -> listener.onMinimise())
                .setNegativeButton(R.string.exit_dialog_cancel, null)
                .create();
    }
}
