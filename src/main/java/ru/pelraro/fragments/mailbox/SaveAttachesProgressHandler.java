/*
 * Moves attachment download progress, which may arrive on any thread, to the main thread and
 * writes the loaded amount into the owner's progress dialog, found by its tag. The owner and
 * handler are transient, so after deserialization both start null: onAttach must set the owner
 * again, and the handler is made lazily on first use. Between onDetach and the next onAttach,
 * updates are discarded.
 */
package ru.pelraro.fragments.mailbox;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import java.io.Serializable;

import ru.pelraro.ctrl.dialogs.BaseCancellableDialog;
import ru.pelraro.mailbox.cmd.ProgressListener;
import ru.pelraro.mailbox.cmd.server.AttachCommand;

/**
 * Shows the download progress of attachments being saved in the progress dialog of the owner
 * fragment (see {@link AbstractSaveAttachesEvent}). Progress that comes while no owner is attached
 * is dropped; the next update shows the current state again.
 */
public class SaveAttachesProgressHandler<T extends MailboxBaseFragment> implements ProgressListener<AttachCommand.AttachCommandParams>, Serializable {

    private static final long serialVersionUID = 4208931855176374412L;

    private transient T mOwner;
    private transient Handler mHandler;

    public SaveAttachesProgressHandler(T owner) {
        mOwner = owner;
    }

    public void onAttach(T owner) {
        mOwner = owner;
    }

    public void onDetach() {
        mOwner = null;
    }

    @Override
    public void updateProgress(final AttachCommand.AttachCommandParams progress) {
        if (progress == null) {
            return;
        }
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                // The owner is read on the main thread when the runnable runs, not when progress
                // is posted, so an owner detached in between is noticed.
                showProgress(progress);
            }
        });
    }

    private void showProgress(AttachCommand.AttachCommandParams progress) {
        T owner = mOwner;
        if (owner == null || !owner.isAdded()) {
            return;
        }
        Fragment dialog = owner.getFragmentManager().findFragmentByTag(AbstractSaveAttachesEvent.TAG_SAVE_ATTACHES_PROGRESS_DIALOG);
        if (dialog instanceof BaseCancellableDialog) {
            ((BaseCancellableDialog) dialog).setProgress((int) progress.getLoaded());
        }
    }

    /**
     * Synchronized so that two threads posting their first update create only one main-looper
     * Handler.
     */
    private synchronized Handler getHandler() {
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }
        return mHandler;
    }
}
