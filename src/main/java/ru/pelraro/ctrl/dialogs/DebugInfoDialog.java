/*
 * Shows a progress dialog while debug information is collected, and cancels the running command
 * when the user cancels the dialog.
 */
package ru.pelraro.ctrl.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.my.mail.R;

import ru.pelraro.mailbox.cmd.Cancellable;
import android.app.ProgressDialog;

public class DebugInfoDialog extends ProgressDialogFragment {

    /**
     * Set by the caller through setCommand after creation; it is not kept in the arguments.
     */
    private Cancellable command;

    public static DebugInfoDialog newInstance(Context context) {
        DebugInfoDialog debugInfoDialog = new DebugInfoDialog();
        debugInfoDialog.setArguments(createArguments(context.getString(R.string.send_mail_collecting_debug_info)));
        return debugInfoDialog;
    }

    public void setCommand(Cancellable command) {
        this.command = command;
    }

    @Override
    protected ProgressDialog createProgressDialog(Bundle savedInstanceState) {
        ProgressDialog progressDialog = super.createProgressDialog(savedInstanceState);
        // A touch outside does not cancel the dialog; the back key still cancels it and reaches
        // onCancel.
        progressDialog.setCanceledOnTouchOutside(false);
        return progressDialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // With no command set, nothing is cancelled.
        if (command != null) {
            command.cancel();
        }
    }
}
