/*
 * Progress dialog shown while image attachments are being scaled, which can cancel the running
 * command. The caller creates it with newInstance and passes the command through setCommand;
 * cancelling the dialog then calls the command's cancel.
 */
package ru.pelraro.ctrl.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.my.mail.R;

import ru.pelraro.mailbox.cmd.Cancellable;
import android.app.ProgressDialog;

public class ScaleImagesProgressDialog extends ProgressDialogFragment {

    /**
     * Not stored in the arguments, so it is null after the fragment is recreated, until setCommand
     * is called again.
     */
    private Cancellable command;

    public static ScaleImagesProgressDialog newInstance(Context context) {
        final ScaleImagesProgressDialog dialog = new ScaleImagesProgressDialog();
        final Bundle args = createArguments(context.getString(R.string.send_mail_scale_image_attachments_progress));
        dialog.setArguments(args);
        return dialog;
    }

    public void setCommand(Cancellable command) {
        this.command = command;
    }

    @Override
    protected ProgressDialog createProgressDialog(Bundle arguments) {
        ProgressDialog progressDialog = super.createProgressDialog(arguments);
        // Touches outside the dialog do not cancel it, so only other cancel paths reach onCancel.
        progressDialog.setCanceledOnTouchOutside(false);
        return progressDialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // If no command has been set, cancelling does nothing here.
        if (command != null) {
            command.cancel();
        }
    }
}
