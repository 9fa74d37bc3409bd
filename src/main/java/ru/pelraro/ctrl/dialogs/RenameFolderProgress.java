/*
 * Runs a folder rename behind a progress dialog and turns each outcome into a dismissal, a result
 * and usually a snackbar. The folder travels in the arguments under "extra_folder": newInstance
 * stores it, and RenameFolderEvent.access reads it back and passes it to DataManager.updateFolder
 * with the event as listener. The call handler maps success to RESULT_OK, and a missing folder or
 * an error to RESULT_CANCELED plus an error snackbar and an analytics event. Folder access denial
 * sends result code 101 with the folder attached.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.my.mail.R;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.util.SnackbarFactory;

public class RenameFolderProgress extends BaseProgressDialog {

    private static class RenameFolderEvent extends FragmentAccessEvent<RenameFolderProgress, DataManager.ChangeFolderListener> {

        private static final long serialVersionUID = -7126642548028962846L;

        /**
         * @param owner фрагмент, который выполняет метод
         */
        protected RenameFolderEvent(RenameFolderProgress owner) {
            super(owner);
        }

        @Override
        public void access(AccessCallBackHolder access) throws AccessibilityException {
            RenameFolderProgress dialogFragment = getOwnerOrThrow();
            // Needs arguments built by createArguments; the cast expects a MailBoxFolder under
            // this key.
            MailBoxFolder folder = (MailBoxFolder) dialogFragment.getArguments().getSerializable("extra_folder");
            getDataManagerOrThrow().updateFolder(access, folder, this);
        }

        @Override
        protected void onAccess(@NonNull RenameFolderProgress owner) {
            super.onAccess(owner);
            // The dialog is dismissed after the base handling of granted access.
            owner.dismissAllowingStateLoss();
        }

        @Override
        public void onAccessDenied() {
            RenameFolderProgress fragment = getOwner();
            // getOwner can yield null here, unlike getOwnerOrThrow, so the dismissal is guarded.
            if (fragment != null) {
                fragment.dismissAllowingStateLoss();
            }
        }

        @Override
        public void onFolderAccessDenied(AccessCallBack owner, MailBoxFolder folder) {
            RenameFolderProgress rename = getOwnerOrThrow();
            rename.dismissAllowingStateLoss();

            Intent data = new Intent();
            // The folder goes back with result code 101, so the receiver knows which folder
            // failed. If getAppContext returns null, only the snackbar is skipped.
            data.putExtra("extra_folder", (Serializable) folder);
            rename.sendResult(101, data);

            Context context = getAppContext();
            if (context != null) {
                SnackbarFactory.from(context).builder().message(R.string.rename_folder_status_error).error().show();
            }

            setLogicallyComplete(true);
        }

        @Override
        public boolean onCancelled() {
            RenameFolderProgress rename = getOwner();
            if (rename != null) {
                rename.dismissAllowingStateLoss();
            }
            // Returns true after dismissing, whether or not the owner still exists.
            return true;
        }

        @NonNull
        @Override
        protected DataManager.ChangeFolderListener getCallHandler(@NonNull final RenameFolderProgress progress) {
            return new DataManager.ChangeFolderListener() {
                @Override
                public void onSuccess() {
                    // A success dismisses the dialog, then shows its snackbar and sends a single
                    // RESULT_OK result.
                    progress.dismissAllowingStateLoss();
                    progress.onRenameSuccess();
                }

                @Override
                public void onFolderNotExist(String folderName) {
                    // dismissProgress dismisses the dialog and sends RESULT_CANCELED before the
                    // snackbar and analytics.
                    progress.dismissProgress();
                    progress.reportRenameNotExists(folderName);
                }

                @Override
                public void onError(String folderName) {
                    progress.dismissProgress();
                    progress.reportRenameError(folderName);
                }

            };
        }
    }

    public static RenameFolderProgress newInstance(MailBoxFolder folder) {
        RenameFolderProgress rename = new RenameFolderProgress();
        // Plural resource 0 and the renaming-progress string go to the base arguments together
        // with the folder.
        rename.setArguments(createArguments(0, R.string.folder_renaming_progress, folder));
        return rename;
    }

    protected static Bundle createArguments(int pluralResId, int onGlobalResId, MailBoxFolder folder) {
        // Adds the folder under "extra_folder", the key access() reads back.
        Bundle bundle = createArguments(pluralResId, onGlobalResId);
        bundle.putSerializable("extra_folder", folder);
        return bundle;
    }

    @Override
    protected void createEvent() {
        runAccessEvent(new RenameFolderEvent(this));
    }

    private void onRenameSuccess() {
        SnackbarFactory.from(getContext()).builder().message(R.string.rename_folder_status_ok).show();
        sendResultCode(Activity.RESULT_OK);
    }

    @Analytics
    private void reportRenameNotExists(String folderName) {
        SnackbarFactory.from(getContext()).builder().message(R.string.rename_folder_status_not_exits).error().show();

        ContextWrapper context = isAdded() ? getActivity() : new AnalyticsAware();

        Map<String, String> parameters = new LinkedHashMap<>();
        // String.valueOf turns a null folder name into "null", so the parameter always has a
        // value.
        parameters.put("Error", String.valueOf(folderName));

        // The event is tracked only while the fragment is added; otherwise the AnalyticsAware
        // context fails this check.
        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker
                    .from(context)
                    .trackEvent("Settings_Folders_Error", parameters);
        }
    }

    @Analytics
    private void reportRenameError(String folderName) {
        // Same as reportRenameNotExists except for the snackbar text.
        SnackbarFactory.from(getContext()).builder().message(R.string.rename_folder_status_error).error().show();

        ContextWrapper context = isAdded() ? getActivity() : new AnalyticsAware();

        Map<String, String> parameters = new LinkedHashMap<>();
        parameters.put("Error", String.valueOf(folderName));

        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker
                    .from(context)
                    .trackEvent("Settings_Folders_Error", parameters);
        }
    }

    private void dismissProgress() {
        dismissAllowingStateLoss();
        sendResultCode(Activity.RESULT_CANCELED);
    }
}
