/*
 * Confirmation step of folder deletion. The folder travels in the arguments and its name fills the
 * question. OK hands the folder to a progress dialog added to the same fragment manager, and
 * cancel sends the cancel result.
 */
package ru.pelraro.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.my.mail.R;

import ru.pelraro.ctrl.dialogs.BaseAccessDialog;
import ru.pelraro.ctrl.dialogs.DeleteFolderProgress;
import ru.pelraro.ctrl.dialogs.ResultReceiverDialog;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.uikit.dialog.alert.DialogBuilder;

/**
 * Asks before deleting a folder; on OK the deletion runs in DeleteFolderProgress, which reports
 * to this dialog's target under DELETE_FOLDER.
 */
public class DeleteFolderDialog extends ResultReceiverDialog {

    public static DeleteFolderDialog newInstance(MailBoxFolder folder) {
        DeleteFolderDialog dialog = new DeleteFolderDialog();
        Bundle args = new Bundle();
        args.putSerializable("folder", folder);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read back from the arguments rather than kept in a field, so the dialog still works
        // after recreation.
        MailBoxFolder folder = (MailBoxFolder) getArguments().getSerializable("folder");
        DialogBuilder builder = new DialogBuilder(getActivity());
        builder.setTitle(R.string.delete);
        builder.setMessage(getString(R.string.delete_folder_confirm, folder.getName()));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startDelete();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendCancelResult();
            }
        });
        builder.applyButtonStyle();
        return builder.create().getDialog();
    }

    private void startDelete() {
        MailBoxFolder folder = (MailBoxFolder) getArguments().getSerializable("folder");
        BaseAccessDialog progress = DeleteFolderProgress.newInstance(folder);
        // The progress gets this dialog's target rather than this dialog, so its result reaches
        // the requester even though this dialog is dismissed after the click.
        progress.setTargetWithRequestCode(getTargetFragment(), RequestCode.DELETE_FOLDER);
        // Allowing state loss stops a click that arrives after the state was saved from throwing;
        // the added progress may then be lost on recreation.
        getFragmentManager().beginTransaction().add(progress, "delete_folder_progress").commitAllowingStateLoss();
    }
}
