/*
 * Password prompt for a protected folder. The folder rides in the arguments and also supplies the
 * title. OK passes the folder and the typed password to a progress dialog, and cancel reports to
 * the callback found on the host activity.
 */
package ru.pelraro.ui;

import android.app.Activity;
import android.os.Bundle;

import ru.pelraro.ctrl.dialogs.TextInputDialog;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.utils.ActivityLocator;

/**
 * Asks for the password of a protected folder; OK starts the login in FolderLoginProgressDialog,
 * cancel tells the host's FolderLoginCallback.
 */
public class FolderPasswordDialog extends TextInputDialog {

    private static final String PROGRESS_TAG = "FolderLoginProgress";
    private FolderLoginCallback mCallback;

    public static FolderPasswordDialog newInstance(MailBoxFolder folder) {
        FolderPasswordDialog dialog = new FolderPasswordDialog();
        Bundle args = new Bundle();
        args.putSerializable("folder", folder);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Looked up from the activity at each attach; onCancelled skips the report when this is
        // null.
        mCallback = ActivityLocator.locate(activity, FolderLoginCallback.class);
    }

    private MailBoxFolder getFolder() {
        return (MailBoxFolder) getArguments().getSerializable("folder");
    }

    @Override
    public CharSequence getTitleText() {
        return getFolder().getName();
    }

    @Override
    protected void onOkClicked() {
        String password = isOnlyAttachedAndSaved().getText().toString();
        // The progress dialog is shown in the same fragment manager under a fixed tag; on OK this
        // dialog reports nothing itself.
        FolderLoginProgressDialog.newInstance(getFolder(), password)
                .show(getFragmentManager(), PROGRESS_TAG);
    }

    @Override
    protected void onCancelled() {
        if (mCallback != null) {
            mCallback.onFolderLoginCancelled(getFolder());
        }
    }
}
