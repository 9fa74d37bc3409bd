/*
 * Confirms an edit operation in two phases. start() runs a senders load through the host. A
 * successful load shows the spam warning and then starts a message count, whose result fills in
 * the counts. onConfirm() runs the operation itself. When it completes, the senders' mail is
 * optionally removed and the dialog is closed as done. The three events share one base: a
 * cancelled event reports failure to the view, and a finished event unregisters itself from the
 * host. The presenter also serves as the error-delegate factory, handing back the delegate it was
 * built with.
 */
package ru.pelraro.presentation;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.fragments.mailbox.DetachableEventHost;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegateFactory;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.BaseAccessEvent;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.EditorFactory;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.EditOperation;

/**
 * Each step runs as an access event through the host, so its result reaches the presenter the
 * host attaches after recreation.
 */
public class OperationConfirmPresenterImpl implements OperationConfirmPresenter, AccessibilityErrorDelegateFactory {

    private final CommonDataManager mDataManager;
    private final ConfirmView mView;
    private final EditOperation mOperation;
    private final DetachableEventHost mHost;
    private final AccessibilityErrorDelegate mErrorDelegate;
    /**
     * Read only when the operation completes, and passed negated to removeSpamMessages.
     */
    private final boolean mNewslettersOnly;

    public OperationConfirmPresenterImpl(CommonDataManager dataManager, ConfirmView view, EditOperation operation,
                                         DetachableEventHost host, AccessibilityErrorDelegate errorDelegate, boolean newslettersOnly) {
        mDataManager = dataManager;
        mView = view;
        mOperation = operation;
        mHost = host;
        mErrorDelegate = errorDelegate;
        mNewslettersOnly = newslettersOnly;
    }

    @Override
    public void start() {
        // Only the senders load starts here. The count is chained from onSendersLoaded, so it
        // never runs if the senders load fails.
        mHost.runAccessEvent(new LoadSendersEvent(this));
    }

    @Override
    public void onConfirm(boolean deleteAll) {
        // deleteAll is kept in the event rather than in the presenter, and the completion handler
        // reads it from there.
        mHost.runAccessEvent(new ExecuteOperationEvent(this, deleteAll));
    }

    @Override
    public void onCancel() {
        // Runs no access event, so nothing reaches the data manager on cancel.
        mView.isCancelAfterConfigChange();
    }

    @Override
    public AccessibilityErrorDelegate createDelegate() {
        // Returns the same delegate on every call.
        return mErrorDelegate;
    }

    private EditorFactory getEditorFactory() {
        return mOperation.getEditorFactory();
    }

    private List<String> getFolderIds() {
        // Each long folder id becomes its decimal string, so 5L becomes "5". An editor factory
        // with no folders gives an empty list.
        List<String> folderIds = new ArrayList<>();
        for (long folderId : getEditorFactory().getFolders()) {
            folderIds.add(String.valueOf(folderId));
        }
        return folderIds;
    }

    private void onSendersLoaded(String[] senders) {
        // The warning is shown before the count starts, so the senders are already visible while
        // the counts load.
        mView.showSpamWarning(senders);
        mHost.runAccessEvent(new CountMessagesEvent(this));
    }

    private void onCountLoaded(int sendersCount, int messagesCount) {
        mView.showCounts(sendersCount, messagesCount);
    }

    private void onOperationCompleted(boolean deleteAll) {
        // When deleteAll is false, only the operation itself has taken effect.
        if (deleteAll) {
            // Outside newsletters-only mode all mail of the senders goes, not only their newsletters.
            mDataManager.removeSpamMessages(getEditorFactory().getMailsIds(), getEditorFactory().getThreadsIds(), !mNewslettersOnly);
        }
        // Called in both branches. removeSpamMessages gets no listener, so the dialog closes as
        // soon as that call returns.
        mView.isOnlyAttachedAndSaved();
    }

    /**
     * Base of the three steps. It carries the shared cancel and completion handling, and
     * getOwner() may return null, so both handlers check for a missing presenter.
     */
    private abstract static class ConfirmEvent<C> extends BaseAccessEvent<OperationConfirmPresenterImpl, C> {

        private static final long serialVersionUID = 5012346874457317150L;

        ConfirmEvent(OperationConfirmPresenterImpl owner) {
            super(owner);
        }

        @Override
        public boolean onCancelled() {
            OperationConfirmPresenterImpl owner = getOwner();
            if (owner != null) {
                owner.mView.onOperationFailed();
            }
            // Returns true whether or not an owner is present.
            return true;
        }

        @Override
        public void onEventComplete() {
            OperationConfirmPresenterImpl owner = getOwner();
            if (owner != null) {
                // Unregisters this finished event from the host it was run through.
                owner.mHost.removeDetachable(this);
            }
        }
    }

    private static class LoadSendersEvent extends ConfirmEvent<DataManager.SenderNamesLoadListener> {

        private static final long serialVersionUID = -1742618907125468102L;

        LoadSendersEvent(OperationConfirmPresenterImpl owner) {
            super(owner);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            // The event itself is handed to the data manager. The listener that receives the
            // result is the one getCallHandler builds for the owner.
            OperationConfirmPresenterImpl owner = getOwnerOrThrow();
            owner.mDataManager.getSenderNamesByIds(holder, owner.getEditorFactory().getMailsIds(),
                    owner.getEditorFactory().getThreadsIds(), this);
        }

        @NonNull
        @Override
        protected DataManager.SenderNamesLoadListener getCallHandler(@NonNull final OperationConfirmPresenterImpl owner) {
            return new DataManager.SenderNamesLoadListener() {
                @Override
                public void onSenderNamesLoadFailed() {
                    // Without senders there is nothing to delete besides the operation itself.
                    owner.mView.onOperationDone();
                    onEventComplete();
                }

                @Override
                public void onSenderNamesLoaded(String[] names) {
                    // Completion comes first, so this event is unregistered before onSendersLoaded
                    // starts the count event.
                    onEventComplete();
                    owner.onSendersLoaded(names);
                }
            };
        }
    }

    private static class CountMessagesEvent extends ConfirmEvent<DataManager.MessagesCountLoadListener> {

        private static final long serialVersionUID = 3381520646610233934L;

        CountMessagesEvent(OperationConfirmPresenterImpl owner) {
            super(owner);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            OperationConfirmPresenterImpl owner = getOwnerOrThrow();
            // Counts over the operation's folders, passed as the strings getFolderIds() builds,
            // and over its mail ids.
            owner.mDataManager.getMessagesCount(holder, owner.getFolderIds(), owner.getEditorFactory().getMailsIds(),
                    false, this);
        }

        @NonNull
        @Override
        protected DataManager.MessagesCountLoadListener getCallHandler(@NonNull final OperationConfirmPresenterImpl owner) {
            return new DataManager.MessagesCountLoadListener() {
                @Override
                public void onMessagesCountLoadFailed() {
                    // The spam warning shown earlier stays up; the view only learns that nothing
                    // more will load.
                    owner.mView.onOperationDone();
                    onEventComplete();
                }

                @Override
                public void onMessagesCountLoaded(int sendersCount, int messagesCount) {
                    // The data manager reports the senders count first.
                    owner.onCountLoaded(sendersCount, messagesCount);
                    onEventComplete();
                }
            };
        }
    }

    private static class ExecuteOperationEvent extends ConfirmEvent<DataManager.OnCompleteListener> {

        private static final long serialVersionUID = -6395581120454872913L;

        /**
         * Whether the senders' mail is removed once the operation completes.
         */
        private final boolean mDeleteAll;

        ExecuteOperationEvent(OperationConfirmPresenterImpl owner, boolean deleteAll) {
            super(owner);
            mDeleteAll = deleteAll;
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            OperationConfirmPresenterImpl owner = getOwnerOrThrow();
            // The operation runs against the presenter's data manager; its completion arrives
            // through the OnCompleteListener from getCallHandler.
            owner.mOperation.execute(owner.mDataManager, this, holder);
        }

        @NonNull
        @Override
        protected DataManager.OnCompleteListener getCallHandler(@NonNull final OperationConfirmPresenterImpl owner) {
            return new DataManager.OnCompleteListener() {
                @Override
                public void onCompleted() {
                    // Mail removal and closing the dialog happen before the event is unregistered
                    // from the host.
                    owner.onOperationCompleted(mDeleteAll);
                    onEventComplete();
                }
            };
        }
    }
}
