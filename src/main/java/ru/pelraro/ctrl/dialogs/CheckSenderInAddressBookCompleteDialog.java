/*
 * Checks, before items are marked as spam, which of their senders are in the address book, then
 * replaces this progress dialog with the next step. The check runs as an access event started once
 * by createEvent. Progress reaches the dialog through ProgressHandler on the main thread, and the
 * finished list arrives in onSendersChecked. That method dismisses this dialog and adds one of
 * three follow-up dialogs, passing on the target fragment, the target request code and the request
 * code, so the final result reaches the same receiver.
 */
package ru.pelraro.ctrl.dialogs;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.my.mail.R;

import java.lang.ref.WeakReference;
import java.util.Collection;

import ru.pelraro.config.ConfigurationRepository;
import ru.pelraro.fragments.DeleteAllConfirmDialog;
import ru.pelraro.fragments.mailbox.UndoStringProvider;
import ru.pelraro.mailbox.cmd.GetEmailsInAddressbookCmd;
import ru.pelraro.mailbox.cmd.ProgressListener;
import ru.pelraro.mailbox.cmd.UndoPreparedListener;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.EditorFactory;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.impl.EditOperationFactory;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Before marking spam, looks up which senders of the edited items are in the address book. Senders
 * found there are named in a confirmation; otherwise the removal offer (when asked for) or the
 * plain spam dialog with undo follows. The next dialog gets this one's target and request code.
 */
@LogConfig(logLevel = Level.D, logTag = "CheckSenderInAddressBookCompleteDialog")
public class CheckSenderInAddressBookCompleteDialog extends UndoDialogFragment {

    private static final Log LOG = Log.getLog(CheckSenderInAddressBookCompleteDialog.class);

    public static CheckSenderInAddressBookCompleteDialog newInstance(EditorFactory factory, UndoStringProvider undoProvider,
                                                                     UndoPreparedListener listener) {
        // Without the flag, no removal offer follows when no sender is found in the address book.
        return newInstance(factory, false, undoProvider, listener);
    }

    public static CheckSenderInAddressBookCompleteDialog newInstance(EditorFactory factory, boolean showRemoveDialog,
                                                                     UndoStringProvider undoProvider, UndoPreparedListener listener) {
        CheckSenderInAddressBookCompleteDialog dialog = new CheckSenderInAddressBookCompleteDialog();
        Bundle args = createArgumentsWithListener(factory, undoProvider, listener);
        args.putBoolean("show_remove_dialog", showRemoveDialog);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected void createEvent() {
        runAccessEvent(new CheckSenderEvent(this));
    }

    private boolean isRemoveDialogShown() {
        // Reads the flag that newInstance stored; a missing key reads as false.
        return getArguments().getBoolean("show_remove_dialog");
    }

    /**
     * For 3 of 10 checked, the message becomes the in-progress text followed by " 3/10".
     * getDialog() is null before the dialog is shown, so the instanceof test also covers that
     * case.
     */
    void onProgress(int done, int total) {
        if (getDialog() instanceof android.app.ProgressDialog) {
            ((android.app.ProgressDialog) getDialog()).setMessage(
                    getString(R.string.operation_is_in_progress) + " " + done + "/" + total);
        }
    }

    void onSendersChecked(Collection<String> emailsInAddressBook) {
        LOG.d("senders in address book: " + emailsInAddressBook);
        // Both the dismissal and the add below allow state loss because the result may arrive
        // after the activity has saved its state.
        dismissAllowingStateLoss();
        ResultReceiverDialog next;
        // Found senders, for example two named A and B, are joined as "A, B" into the confirmation
        // text. A null or empty result goes to the removal offer when one was requested, and
        // otherwise straight to the spam dialog with undo.
        if (emailsInAddressBook != null && !emailsInAddressBook.isEmpty()) {
            String message = getString(R.string.messages_will_move_to_spam, TextUtils.join(", ", emailsInAddressBook));
            next = MarkSpamAddressBookDialog.newInstance(message, getEditorFactory());
        } else if (isRemoveDialogShown()) {
            Configuration configuration = ConfigurationRepository.from(getContext()).getConfiguration();
            // Passes the spam operation built from the same editor factory, plus the two removal
            // settings read from the current configuration.
            next = DeleteAllConfirmDialog.newInstance(new EditOperationFactory(getEditorFactory()).spam(),
                    configuration.isRemoveAfterSpamNewslettersOnly(), configuration.isRemoveAfterSpamGrantedByDefault());
        } else {
            next = MarkSpamCompleteDialog.newInstance(getEditorFactory(), getUndoStringProvider(), getUndoPreparedListener());
        }
        // Forwarding the target and both codes lets the next dialog answer the fragment that
        // opened this one.
        next.setTargetFragment(getTargetFragment(), getTargetRequestCode());
        next.setRequestCode(getRequestCode());
        getFragmentManager().beginTransaction().add(next, "MarkSpam").commitAllowingStateLoss();
    }

    /**
     * Takes the progress of the address book check from the worker thread to the dialog; a dialog
     * that is gone meanwhile is skipped.
     */
    public static class ProgressHandler implements ProgressListener<GetEmailsInAddressbookCmd.ProgressData> {

        /**
         * Held weakly, so queued progress updates do not keep a closed dialog in memory.
         */
        private final WeakReference<CheckSenderInAddressBookCompleteDialog> mDialog;
        /**
         * Bound to the main looper, so onProgress runs on the UI thread whatever thread reports
         * the progress.
         */
        private final Handler mHandler = new Handler(Looper.getMainLooper());

        ProgressHandler(CheckSenderInAddressBookCompleteDialog dialog) {
            mDialog = new WeakReference<>(dialog);
        }

        @Override
        public void updateProgress(final GetEmailsInAddressbookCmd.ProgressData progress) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    CheckSenderInAddressBookCompleteDialog dialog = mDialog.get();
                    // A posted update can run after the dialog has been removed; the isAdded check
                    // skips it in that case.
                    if (dialog != null && dialog.isAdded()) {
                        dialog.onProgress(progress.getDone(), progress.getTotal());
                    }
                }
            });
        }
    }

    private static class CheckSenderEvent extends FragmentAccessEvent<CheckSenderInAddressBookCompleteDialog, DataManager.GetSenderInAddressBookListener> {

        private static final long serialVersionUID = 4473319211532818025L;

        CheckSenderEvent(CheckSenderInAddressBookCompleteDialog owner) {
            super(owner);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            CheckSenderInAddressBookCompleteDialog dialog = getOwnerOrThrow();
            // The event itself is the listener for the result, which reaches the dialog through
            // getCallHandler; a fresh ProgressHandler forwards the counts.
            dialog.getEditorFactory().checkSpamSenderInAddressbook(getDataManagerOrThrow(), holder, this,
                    new ProgressHandler(dialog));
        }

        @NonNull
        @Override
        protected DataManager.GetSenderInAddressBookListener getCallHandler(@NonNull final CheckSenderInAddressBookCompleteDialog dialog) {
            return new DataManager.GetSenderInAddressBookListener() {
                @Override
                public void onComplete(Collection<String> emails) {
                    dialog.onSendersChecked(emails);
                }
            };
        }
    }
}
