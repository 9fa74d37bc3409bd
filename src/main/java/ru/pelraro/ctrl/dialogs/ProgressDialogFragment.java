/*
 * Shows a spinning progress dialog whose message is read from the arguments; subclasses adjust it
 * by overriding createProgressDialog.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

/**
 * An indeterminate progress dialog with the message given in its arguments.
 */
public class ProgressDialogFragment extends DialogFragment {

    private static final String ARG_MESSAGE = "message";

    protected static Bundle createArguments(String message) {
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        return args;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return createProgressDialog(getArguments());
    }

    /**
     * A hook for subclasses, which call super and then change the dialog; null arguments give a
     * dialog with no message.
     */
    protected ProgressDialog createProgressDialog(Bundle arguments) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setMessage(arguments == null ? null : arguments.getString(ARG_MESSAGE));
        return dialog;
    }
}
