/*
 * Deletes one folder while an untitled progress dialog is shown. DeleteFolderEvent reads the
 * folder from the arguments and asks the data manager to delete it. Success shows a snackbar and
 * sends RESULT_OK. An error, or a folder that no longer exists, shows an error snackbar and sends
 * nothing. Every path shown in the event, including denied access and cancellation, ends by
 * dismissing the dialog.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.my.mail.R;

import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.util.SnackbarFactory;

/**
 * Progress dialog that deletes one folder; reports RESULT_OK to the caller on success.
 */
public class DeleteFolderProgress extends BaseAccessDialog {

    public static BaseAccessDialog newInstance(MailBoxFolder folder) {
        BaseAccessDialog progress = new DeleteFolderProgress();
        android.os.Bundle args = createArguments(0, R.string.folder_deleting_progress);
        args.putSerializable("folder", folder);
        progress.setArguments(args);
        return progress;
    }

    @Override
    protected void createEvent() {
        runAccessEvent(new DeleteFolderEvent(this));
    }

    private void onDeleted() {
        SnackbarFactory.from(getContext()).builder().message(R.string.delete_folder_status_ok).show();
        // The result code is sent only here, so the caller hears back only after a successful
        // deletion.
        sendResultCode(Activity.RESULT_OK);
    }

    private void onDeleteError() {
        SnackbarFactory.from(getContext()).builder().message(R.string.delete_folder_status_error).error().show();
    }

    private static class DeleteFolderEvent extends FragmentAccessEvent<DeleteFolderProgress, DataManager.ChangeFolderListener> {

        private static final long serialVersionUID = 2286540211460839315L;

        protected DeleteFolderEvent(DeleteFolderProgress fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder callbackHolder) throws AccessibilityException {
            // This is the folder that newInstance stored under "folder".
            MailBoxFolder folder = (MailBoxFolder) getOwnerOrThrow().getArguments().getSerializable("folder");
            getDataManagerOrThrow().deleteFolder(callbackHolder, folder, this);
        }

        @Override
        @NonNull
        protected DataManager.ChangeFolderListener getCallHandler(@NonNull final DeleteFolderProgress progress) {
            return new DataManager.ChangeFolderListener() {
                @Override
                public void onSuccess() {
                    progress.onDeleted();
                    progress.dismissAllowingStateLoss();
                }

                @Override
                public void onError(String errorMessage) {
                    progress.onDeleteError();
                    progress.dismissAllowingStateLoss();
                }

                @Override
                public void onFolderNotExist(String message) {
                    // A folder that is already gone is reported as a failure, the same as any
                    // other error.
                    progress.onDeleteError();
                    progress.dismissAllowingStateLoss();
                }
            };
        }

        @Override
        public void onAccessDenied() {
            // When access is denied the dialog just closes, with no snackbar and no result.
            getOwnerOrThrow().dismissAllowingStateLoss();
        }

        @Override
        protected void onAccess(@NonNull DeleteFolderProgress owner) {
            super.onAccess(owner);
            // After the base handling of access, the dialog is closed as well.
            owner.dismissAllowingStateLoss();
        }

        @Override
        public boolean onCancelled() {
            // The owner may already be gone, so it is checked rather than required; true is
            // returned either way.
            DeleteFolderProgress fragment = getOwner();
            if (fragment != null) {
                fragment.dismissAllowingStateLoss();
            }
            return true;
        }
    }
}
