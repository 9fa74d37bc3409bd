/*
 * Shows a progress dialog while a mail folder is created, then reports the outcome in a snackbar.
 * newInstance stores the folder in the arguments, and createEvent starts a CreateFolderEvent. That
 * event reads the folder back and asks the DataManager to create it, with itself as the listener.
 * The handler built in getCallHandler calls showSuccess or showError on the dialog and then
 * dismisses it. Access denial, onAccess and cancellation also end by dismissing the dialog.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.my.mail.R;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.util.SnackbarFactory;

public class CreateFolderProgress extends BaseAccessDialog {

    public static BaseAccessDialog newInstance(MailBoxFolder folder) {
        BaseAccessDialog progress = new CreateFolderProgress();
        // The title is 0 and the message is the folder-creating text; buildArguments adds the
        // folder that CreateFolderEvent.access reads later.
        progress.setArguments(buildArguments(0, R.string.folder_creating_progress, folder));
        return progress;
    }

    /**
     * The "folder" key must match the one read in CreateFolderEvent.access, or the cast there
     * receives null.
     */
    protected static Bundle buildArguments(int title, int message, MailBoxFolder folder) {
        Bundle extras = createArguments(title, message);
        extras.putSerializable("folder", folder);
        return extras;
    }

    @Override
    protected void createEvent() {
        runAccessEvent(new CreateFolderEvent(this));
    }

    private void showSuccess() {
        SnackbarFactory.from(getContext())
                .builder()
                .message(R.string.add_folder_status_ok)
                .show();
        // Only the success path passes a result code back; showError sends none.
        sendResultCode(Activity.RESULT_OK);
    }

    @Analytics
    private void showError(String errorString) {
        SnackbarFactory.from(getContext())
                .builder()
                .message(R.string.add_folder_status_error)
                .show();
        // When attached, the host activity is the tracker context; otherwise a fresh
        // AnalyticsAware acts as a marker that the check below recognises.
        ContextWrapper target = isAdded() ? getActivity() : new AnalyticsAware();
        Map<String, String> attrs = new LinkedHashMap<>();
        // String.valueOf turns a null error into the text "null", so the map never holds a null
        // value.
        attrs.put("Error", String.valueOf(errorString));
        // no event is sent when the fragment is not attached
        if (!(target instanceof AnalyticsAware)) {
            AnalyticsTracker.from(target).logEvent("Settings_Folders_Error", attrs);
        }
    }

    private static class CreateFolderEvent extends FragmentAccessEvent<CreateFolderProgress, DataManager.CreateFolderListener> {

        private static final long serialVersionUID = -4030519178405027140L;

        protected CreateFolderEvent(CreateFolderProgress fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder callbackHolder) throws AccessibilityException {
            // The folder comes from the owner's arguments, so the owner must still be present;
            // otherwise getOwnerOrThrow throws before the DataManager is called.
            final MailBoxFolder folder = (MailBoxFolder) getOwnerOrThrow().getArguments().getSerializable("folder");
            getDataManagerOrThrow().createFolder(callbackHolder, folder, this);
        }

        @Override
        @NonNull
        protected DataManager.CreateFolderListener getCallHandler(@NonNull final CreateFolderProgress progress) {
            return new DataManager.CreateFolderListener() {
                @Override
                public void onSuccess() {
                    // Both outcomes show their snackbar first and dismiss the dialog second.
                    progress.showSuccess();
                    progress.dismissAllowingStateLoss();
                }

                @Override
                public void onError(String errorString) {
                    progress.showError(errorString);
                    progress.dismissAllowingStateLoss();
                }
            };
        }

        @Override
        public void onAccessDenied() {
            // Denied access closes the dialog without a snackbar or a result code.
            BaseAccessDialog owner = getOwnerOrThrow();
            owner.dismissAllowingStateLoss();
        }

        @Override
        protected void onAccess(@NonNull CreateFolderProgress owner) {
            // The base handling runs first, then the dialog is closed.
            super.onAccess(owner);
            owner.dismissAllowingStateLoss();
        }

        @Override
        public boolean onCancelled() {
            CreateFolderProgress fragment = getOwner();
            // Unlike getOwnerOrThrow, getOwner may yield null, so an already gone dialog is
            // skipped; true is returned either way.
            if (fragment != null) {
                fragment.dismissAllowingStateLoss();
            }
            return true;
        }
    }
}
