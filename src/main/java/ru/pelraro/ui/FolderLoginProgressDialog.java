/*
 * Progress dialog that logs into a mail folder with a password. The folder and password travel in
 * the fragment arguments. createEvent hands a FolderLoginEvent to the base access machinery; its
 * access step points the mailbox context at the folder and asks CommonDataManager to log in. The
 * outcome reaches the listener from getCallHandler, which reports to the FolderLoginCallback found
 * on the host activity, shows a snackbar on failures and closes the dialog.
 */
package ru.pelraro.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.my.mail.R;

import ru.pelraro.ctrl.dialogs.BaseAccessDialog;
import ru.pelraro.mailbox.FolderLoginParams;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.SnackbarFactory;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.ActivityLocator;

@LogConfig(logLevel = Level.D, logTag = "FolderLoginProgressDialog")
public class FolderLoginProgressDialog extends BaseAccessDialog {
    /**
     * Host activity's callback, found in onAttach; it hears about every login outcome except an
     * auth failure.
     */
    private FolderLoginCallback callback;
    /**
     * The same folder getFolder returns, read from the arguments in onAttach; onCancelled uses
     * this copy.
     */
    private MailBoxFolder folder;

    public static FolderLoginProgressDialog newInstance(MailBoxFolder folder, String password) {
        FolderLoginProgressDialog dialog = new FolderLoginProgressDialog();
        dialog.setArguments(createArguments(folder, password));
        return dialog;
    }

    /**
     * Adds the folder and the password to the base dialog's arguments, under the keys that
     * getFolder and getFolderPassword read back.
     */
    protected static Bundle createArguments(MailBoxFolder folder, String password) {
        Bundle bundle = createArguments(0, R.string.operation_is_in_progress);
        bundle.putSerializable("folder", folder);
        bundle.putString("folderPassword", password);
        return bundle;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        callback = ActivityLocator.locate(activity, FolderLoginCallback.class);
        folder = (MailBoxFolder) getArguments().getSerializable("folder");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A dialog restored after recreation is dismissed at once rather than left showing.
        if (savedInstanceState != null) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    protected void createEvent() {
        runAccessEvent(new FolderLoginEvent(this));
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public MailBoxFolder getFolder() {
        return (MailBoxFolder) getArguments().getSerializable("folder");
    }

    public String getFolderPassword() {
        return getArguments().getString("folderPassword");
    }

    private void showMessage(int messageId) {
        SnackbarFactory.from(getContext()).builder()
                .error()
                .message(getString(messageId))
                .shortDuration()
                .show();
    }

    /**
     * A static nested class, so it reaches the dialog only through its owner reference and not as
     * an implicit outer instance. It passes itself as the last argument of loginInFolder.
     */
    @LogConfig(logLevel = Level.D, logTag = "FolderLoginEvent")
    private static class FolderLoginEvent
            extends FragmentAccessEvent<FolderLoginProgressDialog, DataManager.FolderLoginListener> {

        private static final long serialVersionUID = 1278466186332948501L;
        private static final Log log = Log.getLog(FolderLoginEvent.class);

        protected FolderLoginEvent(FolderLoginProgressDialog dialog) {
            super(dialog);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            log.d("Folder login started");
            FolderLoginProgressDialog dialog = getOwnerOrThrow();
            CommonDataManager manager = getDataManagerOrThrow();
            BaseMailboxContext mailboxContext = (BaseMailboxContext) manager.getMailboxContext();
            // The mailbox context is switched to the folder before it goes to loginInFolder
            // together with the folder id and password.
            mailboxContext.setFolder(dialog.getFolder().getId());
            manager.loginInFolder(
                    holder,
                    mailboxContext,
                    new FolderLoginParams(dialog.getFolder().getId(), dialog.getFolderPassword()),
                    this
            );
        }

        @NonNull
        @Override
        protected DataManager.FolderLoginListener getCallHandler(@NonNull final FolderLoginProgressDialog owner) {
            return new DataManager.FolderLoginListener() {
                @Override
                public void onSuccess() {
                    // The folder password is stored in the mailbox context before the callback
                    // runs, so the login is already recorded when the host reacts.
                    owner.getDataManager().getMailboxContext().addFolderLogin(owner.getFolder().getId(), owner.getFolderPassword());
                    owner.callback.onFolderLoginCompleted(owner.getFolder());
                    dismissDialog(owner);
                }

                @Override
                public void onAuthFailed(MailboxProfile profile) {
                    // A profile-level auth failure is left to the base event's handling, and the
                    // dialog is not dismissed here.
                    onAuthAccessDenied(FolderLoginEvent.this, profile);
                }

                @Override
                public void onAccessDenied() {
                    // A wrong password and a general error both show a snackbar and report
                    // onFolderLoginDenied; only the message differs.
                    owner.showMessage(R.string.folder_login_invalid_password);
                    owner.callback.onFolderLoginDenied();
                    dismissDialog(owner);
                }

                @Override
                public void onCancelled() {
                    owner.callback.onFolderLoginCancelled(owner.folder);
                    dismissDialog(owner);
                }

                @Override
                public void onError() {
                    owner.showMessage(R.string.folder_login_error);
                    owner.callback.onFolderLoginDenied();
                    dismissDialog(owner);
                }
            };
        }

        private void dismissDialog(FolderLoginProgressDialog owner) {
            // Allowing state loss lets the dialog close even when the outcome arrives after the
            // host's state was saved.
            owner.dismissAllowingStateLoss();
        }
    }
}
