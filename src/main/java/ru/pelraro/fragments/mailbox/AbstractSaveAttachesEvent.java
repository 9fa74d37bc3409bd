/*
 * Downloads a set of attachments as a cancellable background job and reports the outcome to a
 * fragment, after the permission check in the superclass's access has passed. access starts the
 * load through the data manager, then adds a progress dialog, found later only by its fixed tag,
 * that is wired to the returned Cancellable. The listener from getCallHandler dismisses that
 * dialog, then either hands the files to the subclass's onSuccessComplete or shows an error
 * snackbar. onAttach and onDetach re-point or clear the dialog's target fragment, so the dialog
 * follows the owner as it detaches and reattaches.
 */
package ru.pelraro.fragments.mailbox;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.my.mail.R;

import java.io.File;
import java.util.Collection;
import java.util.Map;

import ru.pelraro.ctrl.dialogs.BaseCancellableDialog;
import ru.pelraro.ctrl.dialogs.CancellableCommandDialog;
import ru.pelraro.ctrl.dialogs.DialogFactory;
import ru.pelraro.mailbox.cmd.Cancellable;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.util.SnackbarFactory;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "AbstractSaveAttachesEvent")
public abstract class AbstractSaveAttachesEvent<T extends MailboxBaseFragment> extends WriteExternalStoragePermissionCheckEvent<T, DataManager.LoadAttachListener> {

    /**
     * Every later lookup (dismiss, attach, detach) finds the dialog by this tag, so the add and
     * the lookups must keep using the same constant.
     */
    public static final String TAG_SAVE_ATTACHES_PROGRESS_DIALOG = "save_all_attaches_dialog";
    private static final long serialVersionUID = 1335363094720258491L;
    private static final Log LOG = Log.getLog(AbstractSaveAttachesEvent.class);

    private final Collection<AttachInformation> mAttaches;
    private final String mMsgId;
    private final String mFrom;
    /**
     * Null when the four-argument constructor is used; it is passed unchanged both to loadAttaches
     * and to onSuccessComplete.
     */
    private final String mDirForSaving;
    /**
     * Created once per event and attached to or detached from the owner together with the event,
     * so progress updates reach whichever fragment currently owns it.
     */
    private final SaveAttachesProgressHandler<T> mProgressHandler;

    protected AbstractSaveAttachesEvent(T owner, Collection<AttachInformation> attaches, String msgId, String from, String dirForSaving) {
        super(owner);
        mAttaches = attaches;
        mMsgId = msgId;
        mFrom = from;
        mDirForSaving = dirForSaving;
        mProgressHandler = new SaveAttachesProgressHandler<>(owner);
    }

    protected AbstractSaveAttachesEvent(T owner, Collection<AttachInformation> attaches, String msgId, String from) {
        // Delegates with a null save directory.
        this(owner, attaches, msgId, from, null);
    }

    @Override
    public void access(AccessCallBackHolder holder) throws AccessibilityException {
        // If the superclass throws AccessibilityException here, no download starts and no dialog
        // is shown.
        super.access(holder);

        // The dialog is created only after loadAttaches returns, because it needs the returned
        // Cancellable so that cancelling the dialog cancels the download.
        final Cancellable cancellable = getDataManagerOrThrow().loadAttaches(holder, mAttaches, mFrom, mMsgId, mDirForSaving, mProgressHandler, this);
        // The resource text is converted to a String in the helper before it reaches the dialog
        // factory.
        showDownloadProgressDialog(getOwnerOrThrow().getResources().getText(R.string.downloading), cancellable, getOwnerOrThrow().getFragmentManager());
    }

    @Override
    @NonNull
    protected DataManager.LoadAttachListener getCallHandler(@NonNull final T fragment) {
        // The callbacks act on the fragment passed in, not on a later getOwner() result.
        return new DataManager.LoadAttachListener() {
            @Override
            public void onSuccess(Map<String, File> dataSet) {
                // The dialog is dismissed before the subclass handles the result, so
                // onSuccessComplete runs with the progress UI already gone.
                dismissProgressDialog(fragment);
                onSuccessComplete(fragment, mDirForSaving, dataSet);
            }

            @Override
            public void onErrorNotFound() {
                // Not-found and generic errors share one path: dismiss the dialog, then show the
                // same snackbar.
                onErrorComplete(fragment);
            }

            @Override
            public void onError() {
                onErrorComplete(fragment);
            }
        };
    }

    @SuppressLint("NewApi")
    protected void showAttachesDownloadProgressDialog(String message, Cancellable cancellable, FragmentManager fm) {
        // The dialog's maximum is the total attachment size, narrowed from long to int, which
        // keeps only the low 32 bits of the total.
        CancellableCommandDialog progressDialog = DialogFactory.createProgressDialog(message, (int) Attach.calcTotalAttachesSize(mAttaches));
        progressDialog.setCommand(cancellable);
        // Targeting the owner with the PROGRESS request code lets the dialog report back to the
        // fragment that started the download.
        progressDialog.setTargetFragment(getOwner(), RequestCode.PROGRESS.id());
        // commitAllowingStateLoss lets the add go ahead even after the owner's state has been
        // saved, at the cost of the transaction possibly not being restored.
        fm.beginTransaction().add(progressDialog, TAG_SAVE_ATTACHES_PROGRESS_DIALOG).commitAllowingStateLoss();
    }

    private void showDownloadProgressDialog(CharSequence message, Cancellable cancellable, FragmentManager fm) {
        showAttachesDownloadProgressDialog(message.toString(), cancellable, fm);
    }

    private void dismissProgressDialog(T owner) {
        BaseCancellableDialog dialog = findProgressDialog(owner, TAG_SAVE_ATTACHES_PROGRESS_DIALOG);
        // The lookup yields null once the dialog is gone or was never added; only a visible dialog
        // is dismissed.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismissAllowingStateLoss();
        }
    }

    private BaseCancellableDialog findProgressDialog(T owner, String tag) {
        // The cast relies on the fragment stored under this tag being a BaseCancellableDialog.
        return (BaseCancellableDialog) owner.getFragmentManager().findFragmentByTag(tag);
    }

    private void showLoadErrorMessage(FragmentActivity activity) {
        final int error_text = R.string.error_loading_all_files;
        SnackbarFactory.from(activity).builder().error().message(error_text).show();
    }

    @Override
    public void onAttach(T owner) {
        LOG.d("onAttach");
        LOG.d("mProgressHandler" + mProgressHandler);
        super.onAttach(owner);
        mProgressHandler.onAttach(owner);
        // After reattachment the surviving dialog is re-targeted at the new owner instance.
        attachProgressDialog(owner);
    }

    @Override
    public void onDetach() {
        LOG.d("onDetach");
        LOG.d("mProgressHandler" + mProgressHandler);
        // The dialog is detached from the current owner before super.onDetach runs.
        final T owner = getOwner();
        if (owner != null) {
            detachProgressDialog(owner);
        }
        super.onDetach();
        mProgressHandler.onDetach();
    }

    private void attachProgressDialog(T owner) {
        BaseCancellableDialog progressDialog = findProgressDialog(owner, TAG_SAVE_ATTACHES_PROGRESS_DIALOG);
        if (progressDialog != null) {
            progressDialog.setTargetFragment(owner, RequestCode.PROGRESS.id());
        }
    }

    private void detachProgressDialog(T owner) {
        BaseCancellableDialog progressDialog = findProgressDialog(owner, TAG_SAVE_ATTACHES_PROGRESS_DIALOG);
        if (progressDialog != null) {
            // Clearing the target with the UNKNOWN code means the dialog no longer points at the
            // departing fragment.
            progressDialog.setTargetFragment(null, RequestCode.UNKNOWN.id());
        }
    }

    public void onErrorComplete(T fragment) {
        dismissProgressDialog(fragment);
        // With no activity there is nowhere to show the snackbar, so only the dismissal happens.
        final FragmentActivity activity = fragment.getActivity();
        if (activity != null) {
            showLoadErrorMessage(activity);
        }
    }

    /**
     * Called after the dialog is dismissed, with the save directory (possibly null) and the map
     * exactly as the data manager delivered it.
     */
    public abstract void onSuccessComplete(T fragment, String dirFullPath, Map<String, File> dataSet);
}
