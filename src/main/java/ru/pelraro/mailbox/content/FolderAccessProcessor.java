/*
 * Handles a folder that refuses access by asking for its password in a dialog fragment added
 * through the Host. On denial the callback is told and queued; if the state allows, a password
 * dialog is shown, otherwise access is retried at once. The dialog's outcome drives the rest:
 * cancelling cancels access, a completed login asks the host to refresh the folder (after which
 * onFolderRefreshed retries), and a denied login retries. mDialogShown stops a second dialog from
 * opening while one is up.
 */
package ru.pelraro.mailbox.content;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import ru.pelraro.ui.FolderLoginCallback;
import ru.pelraro.ui.FolderPasswordDialog;

public class FolderAccessProcessor extends AccessProcessor<FolderAccessProcessor.Host> implements FolderLoginCallback {

    private static final String DIALOG_TAG = "FolderPassword";
    private static final long serialVersionUID = -6007505521869035699L;
    /**
     * Transient, so it is not restored from serialized state; setHost rebuilds it by looking for
     * the tagged dialog.
     */
    private transient boolean mDialogShown;

    public interface Host {
        void addFragment(Fragment f, String tag);
        boolean isActivityResumed();
        Fragment findFragmentByTag(String tag);
        void refreshFolder(MailBoxFolder folder);
        void onFolderAccessDenied();
    }

    @Override
    public void setHost(Host host) {
        mDialogShown = findPasswordDialog(host) != null;
        super.setHost(host);
    }

    public void onFolderAccessDenied(AccessCallBack cb, MailBoxFolder folder) {
        cb.onAccessDenied();
        addAccessCallback(cb);
        // With no folder, or with a dialog already showing, the callback is only queued and the
        // host is not told.
        if (folder != null && !mDialogShown) {
            if (isStateGoodEnoughForProblemResolve()) {
                showFolderPasswordDialog(folder);
            } else {
                retryAccess();
            }
            getHost().onFolderAccessDenied();
        }
    }

    private void showFolderPasswordDialog(MailBoxFolder folder) {
        // Dismisses any leftover tagged dialog first so that two password dialogs are not stacked.
        hideFolderPasswordDialog();
        mDialogShown = true;
        FolderPasswordDialog dialog = FolderPasswordDialog.newInstance(folder);
        getHost().addFragment(dialog, DIALOG_TAG);
    }

    private void hideFolderPasswordDialog() {
        DialogFragment dialog = findPasswordDialog(getHost());
        if (dialog != null) {
            mDialogShown = false;
            // Allowing state loss lets the dismissal happen even after the activity has saved its
            // state.
            dialog.dismissAllowingStateLoss();
        }
    }

    private DialogFragment findPasswordDialog(Host host) {
        return host != null ? (DialogFragment) host.findFragmentByTag(DIALOG_TAG) : null;
    }

    @Override
    protected boolean isStateGoodEnoughForProblemResolve() {
        return super.isStateGoodEnoughForProblemResolve() && getHost().isActivityResumed();
    }

    @Override
    public void clear() {
        super.clear();
        hideFolderPasswordDialog();
    }

    @Override
    public void onFolderLoginCancelled(MailBoxFolder folder) {
        mDialogShown = false;
        cancelAccess();
    }

    @Override
    public void onFolderLoginCompleted(MailBoxFolder folder) {
        getHost().refreshFolder(folder);
    }

    public void onFolderRefreshed(MailBoxFolder folder) {
        mDialogShown = false;
        retryAccess();
    }

    @Override
    public void onFolderLoginDenied() {
        mDialogShown = false;
        retryAccess();
    }
}
