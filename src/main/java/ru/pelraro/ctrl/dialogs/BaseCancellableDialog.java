package ru.pelraro.ctrl.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * A progress dialog the user may cancel with the back key (a touch outside does not close it).
 * With a maximum in its arguments it shows the progress up to that maximum, otherwise it spins.
 * Subclasses stop the work in {@link #onCancel()}.
 */
public class BaseCancellableDialog extends ProgressDialogFragment {

    private static final String ARG_MAX = "max";

    public static BaseCancellableDialog newInstance(String message) {
        BaseCancellableDialog dialog = new BaseCancellableDialog();
        dialog.setArguments(createArguments(message, 0));
        return dialog;
    }

    /**
     * A max of 0 or less gives a spinning dialog.
     */
    protected static Bundle createArguments(String message, int max) {
        Bundle args = createArguments(message);
        args.putInt(ARG_MAX, max);
        return args;
    }

    @Override
    protected ProgressDialog createProgressDialog(Bundle arguments) {
        ProgressDialog dialog = super.createProgressDialog(arguments);
        int max = arguments == null ? 0 : arguments.getInt(ARG_MAX);
        if (max > 0) {
            dialog.setIndeterminate(false);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setMax(max);
        }
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        onCancel();
    }

    /**
     * The user cancelled the dialog; nothing to stop by default.
     */
    protected void onCancel() {
    }

    public boolean isShowing() {
        Dialog dialog = getDialog();
        return dialog != null && dialog.isShowing();
    }

    /**
     * Shows how far the work is, in units of the maximum; ignored while the dialog is not shown.
     */
    public void setProgress(int progress) {
        Dialog dialog = getDialog();
        if (dialog instanceof ProgressDialog) {
            ((ProgressDialog) dialog).setProgress(progress);
        }
    }
}
