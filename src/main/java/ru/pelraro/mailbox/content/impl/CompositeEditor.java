/*
 * Runs one mail edit (mark, move, remove, spam, unspam, unsubscribe) across several editors at
 * once and merges their undo results into one shared UndoableGroup. Editors are added first and
 * given this composite as their request submitter. Their commands then come back through
 * submitRequest, which starts a shared sync delay and attaches a completion listener. Completions
 * are counted in onInnerCommandCompleted. When the count equals the number of added editors, the
 * code either cancels the delay, offers undo, or flushes the group, and then notifies the complete
 * listener once.
 */
package ru.pelraro.mailbox.content.impl;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.arbiter.ArbiterProvider;
import ru.pelraro.mailbox.cmd.Cancellable;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.DelaySyncCommand;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.cmd.Priority;
import ru.pelraro.mailbox.cmd.Undoable;
import ru.pelraro.mailbox.cmd.UndoPreparedListener;
import ru.pelraro.mailbox.cmd.UndoableGroup;
import ru.pelraro.mailbox.cmd.UndoableImpl;
import ru.pelraro.mailbox.cmd.database.TableCollection;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.Editor;
import ru.pelraro.mailbox.content.EditorCommandSubmitter;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "CompositeEditor", logLevel = Level.D)
public class CompositeEditor extends BaseEditor<CompositeEditor> implements EditorCommandSubmitter {

    private static final Log LOG = Log.getLog(CompositeEditor.class);
    /**
     * Order of addition is the order in which operations and settings are passed on; its size is
     * the completion count that closes a batch.
     */
    private final List<Editor<?>> mEditors = new ArrayList<>();
    /**
     * Grows by one per finished request and is never reset here, so one instance serves one batch
     * of commands.
     */
    private int mCompletedCommandsCount;
    /**
     * Becomes true once any request completes OK and stays true for the batch, so a single success
     * keeps undo alive.
     */
    private boolean mShouldContinueUndo;
    /**
     * The same group is returned by every operation, and each call adds the inner editors'
     * undoables to it.
     */
    @NonNull
    private UndoableGroup mUndoableGroup;
    /**
     * Created lazily by lazySyncDelay, at most once per instance, and shared by all submitted
     * requests.
     */
    @Nullable
    private Cancellable mDelaySyncCancelable;

    @SuppressWarnings("unchecked")
    public CompositeEditor(Context context, CommonDataManager manager) {
        super(context, manager);
        mUndoableGroup = new UndoableGroup(getContext());
        // The listener cancels the sync delay when the user cancels undo.
        mUndoableGroup.addListener(new UndoGroupListener());
    }

    /**
     * The editor stored is the one returned after this composite is passed as its request
     * submitter, not necessarily the argument itself.
     */
    public void addEditor(@NonNull Editor<? extends Editor<?>> editor) {
        mEditors.add(editor.withRequestSubmitter(this));
    }

    @Override
    public Undoable mark(MarkOperation operation) throws AccessibilityException {
        for (Editor<?> editor : mEditors) {
            mUndoableGroup.addUndoable(editor.mark(operation));
        }
        return mUndoableGroup;
    }

    @Override
    public Undoable move(long moveTo) throws AccessibilityException {
        // A moveTo of 500002 sends the move-to-bin event and -1 sends the delete event; any other
        // target sends no event, but the move still runs on every editor.
        if (moveTo == 500002L) {
            sendMoveToBinAnalytics();
        } else if (moveTo == -1L) {
            sendDeleteAnalytics();
        }
        for (Editor<?> editor : mEditors) {
            mUndoableGroup.addUndoable(editor.move(moveTo));
        }
        return mUndoableGroup;
    }

    @Override
    public Undoable remove() throws AccessibilityException {
        sendDeleteAnalytics();
        for (Editor<?> editor : mEditors) {
            mUndoableGroup.addUndoable(editor.remove());
        }
        return mUndoableGroup;
    }

    @Override
    public Undoable spam() throws AccessibilityException {
        sendMarkSpamAnalytics();
        for (Editor<?> editor : mEditors) {
            mUndoableGroup.addUndoable(editor.spam());
        }
        return mUndoableGroup;
    }

    @Override
    public Undoable unspam() throws AccessibilityException {
        sendMarkNoSpamAnalytics();
        for (Editor<?> editor : mEditors) {
            mUndoableGroup.addUndoable(editor.unspam());
        }
        return mUndoableGroup;
    }

    @Override
    public CompositeEditor unsubscribe() throws AccessibilityException {
        sendUnsubscribeAnalytics();
        // The inner results are discarded and nothing is added to the undo group, so unsubscribe
        // offers no undo here.
        for (Editor<?> editor : mEditors) {
            editor.unsubscribe();
        }
        return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public CompositeEditor withAccessCallBack(AccessCallBackHolder accessCallBackHolder) {
        // Only editors already added receive the callback, so editors must be added before the
        // with... settings are applied; the same holds for the methods below.
        super.withAccessCallBack(accessCallBackHolder);
        for (Editor<?> base : mEditors) {
            base.withAccessCallBack(accessCallBackHolder);
        }
        return this;
    }

    @Override
    public CompositeEditor withUndoListener(UndoPreparedListener undoListener) {
        // The group is registered with the undo controller only when a listener is given; a null
        // listener still reaches the base class.
        if (undoListener != null) {
            getDataManager().getUndoController().setUndoable(mUndoableGroup);
        }
        return super.withUndoListener(undoListener);
    }

    @Override
    @SuppressWarnings("unchecked")
    public CompositeEditor withoutPinAccessCheck() {
        super.withoutPinAccessCheck();
        for (Editor<?> base : mEditors) {
            base.withoutPinAccessCheck();
        }
        return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public CompositeEditor withoutAccessCheck(long mailBoxId) {
        super.withoutAccessCheck(mailBoxId);
        for (Editor<?> base : mEditors) {
            base.withoutAccessCheck(mailBoxId);
        }
        return this;
    }

    @Override
    public CompositeEditor withCustomProfile(MailboxProfile mailboxProfile) {
        super.withCustomProfile(mailboxProfile);
        for (Editor<?> base : mEditors) {
            base.withCustomProfile(mailboxProfile);
        }
        return this;
    }

    @Override
    public <T> Undoable submitRequest(Command<?, ?> command, Class<T> undoDataClass) {
        UndoableImpl<T> undoable = new UndoableImpl<T>(getContext(), undoDataClass);
        lazySyncDelay();

        getDataManager().submitRequest(command,
                createRequestCompleteListener(undoable));

        return undoable;
    }

    /**
     * The first call picks the real delay or a no-op; later calls return that same object, so
     * cancel() always reaches the delay that was actually started.
     */
    private Cancellable lazySyncDelay() {
        if (mDelaySyncCancelable == null) {
            if (shouldPerformUndoWaiting()) {
                // The delay length comes from the undo timeout setting, and the command runs with
                // high priority on the context's arbiter.
                mDelaySyncCancelable = new DelaySyncCommand(BaseSettingsActivity.getUndoTimeout(getContext()))
                        .execute(ArbiterProvider.getArbiter(getContext()), Priority.HIGH);
            } else {
                // When no undo wait is needed, a no-op placeholder is stored so callers can call
                // cancel() without a null check.
                mDelaySyncCancelable = new EmptyCancelable();
            }
        }
        return mDelaySyncCancelable;
    }

    private void onInnerCommandCompleted(CompletionStatus status) {
        // Example with three editors whose requests finish FAILED, OK, FAILED: the flag turns true
        // at the second, and at the third the count is 3, so undo is offered or the group is
        // flushed.
        mShouldContinueUndo |= status == CompletionStatus.OK;
        mCompletedCommandsCount++;

        if (mCompletedCommandsCount == mEditors.size()) {
            // Every request failed, so there is nothing to undo and the pending sync delay is
            // cancelled.
            if (!mShouldContinueUndo) {
                lazySyncDelay().cancel();
            } else if (shouldPerformUndoWaiting()) {
                notifyUndoGroupPrepared();
            } else {
                // No undo is offered (a notification's action, a plain mark): the change stands at
                // once, so its undo is dropped and its listeners send it.
                mUndoableGroup.flush();
            }
            // Runs on all three paths, including total failure, so callers always get one
            // completion notice per batch.
            notifyAllCommandsCompleted();
        }
    }

    private void notifyUndoGroupPrepared() {
        UndoPreparedListener undoListener = getUndoListener();
        if (undoListener != null) {
            undoListener.onUndoPrepared();
        }
    }

    private void notifyAllCommandsCompleted() {
        // The callback may be null when no complete listener was set; then nothing is notified.
        DataManager.Callback<DataManager.OnCompleteListener> callback = getCompleteListener();
        if (callback != null) {
            callback.handle(new DataManager.Call<DataManager.OnCompleteListener>() {
                @Override
                public void call(DataManager.OnCompleteListener arg) {
                    arg.onCompleted();
                }
            });
        }
    }

    private UndoPrepareCommandCompletedListener createRequestCompleteListener(UndoableImpl<?> undoable) {
        // Uses the access callback holder, profile and data manager current at submit time, so
        // settings made after submitRequest do not reach that request's listener.
        return new UndoPrepareCommandCompletedListener(getAccessCallBackHolder(), getMailboxContext().getProfile(), getDataManager(), undoable);
    }

    @Analytics
    private void sendMarkSpamAnalytics() {
        final Context context = getContext();
        final LinkedHashMap<String, String> additionalInfo = new LinkedHashMap<>();
        // Events are sent only when the context is not AnalyticsAware. The extra-info map is
        // always empty; the same rule holds for the other send methods below.
        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker.from(context).sendEvent("EditorMarkSpam_Action", additionalInfo);
        }
    }

    @Analytics
    private void sendMarkNoSpamAnalytics() {
        final Context context = getContext();
        final LinkedHashMap<String, String> additionalInfo = new LinkedHashMap<>();
        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker.from(context).sendEvent("EditorMarkNoSpam_Action", additionalInfo);
        }
    }

    @Analytics
    private void sendMoveToBinAnalytics() {
        final Context context = getContext();
        final LinkedHashMap<String, String> additionalInfo = new LinkedHashMap<>();
        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker.from(context).sendEvent("EditorMoveToBin_Action", additionalInfo);
        }
    }

    @Analytics
    private void sendDeleteAnalytics() {
        final Context context = getContext();
        final LinkedHashMap<String, String> additionalInfo = new LinkedHashMap<>();
        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker.from(context).sendEvent("EditorDelete_Action", additionalInfo);
        }
    }

    @Analytics
    private void sendUnsubscribeAnalytics() {
        final Context context = getContext();
        final LinkedHashMap<String, String> additionalInfo = new LinkedHashMap<>();
        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker.from(context).sendEvent("EditorUnsubscribe_Action", additionalInfo);
        }
    }

    /**
     * Stands in for the delay when undo waiting is off, so cancel() is a no-op.
     */
    private static class EmptyCancelable implements Cancellable {
        @Override
        public void cancel() {
        }
    }

    private class UndoPrepareCommandCompletedListener extends DefaultDataManagerImpl.OnAuthCommandCompletedWithListener {
        private final UndoableImpl<?> mUndoable;

        public UndoPrepareCommandCompletedListener(AccessCallBackHolder accessCallBackHolder, MailboxProfile profile,
                                                   CommonDataManager dataManager, UndoableImpl<?> undoable) {
            // The last argument to the base listener is null.
            super(accessCallBackHolder, profile, dataManager, null);
            mUndoable = undoable;
        }

        @Override
        public void onCommandComplete(Command command) {
            // The result is cast to CommandStatus without a check, so any other result type fails
            // here.
            CommandStatus status = (CommandStatus) command.getResult();

            CompletionStatus completionStatus;
            if (status instanceof CommandStatus.OK) {
                // Only an OK status fills the undoable, and its data is cast to TableCollection. A
                // failed command leaves the undoable without an undo holder.
                mUndoable.setUndoHolder((TableCollection) status.getData());
                completionStatus = CompletionStatus.OK;
            } else {
                completionStatus = CompletionStatus.FAILED;
            }
            // Counted before the base handling runs, so the batch state is already updated when
            // super.onCommandComplete is called.
            onInnerCommandCompleted(completionStatus);
            super.onCommandComplete(command);
        }
    }

    private class UndoGroupListener implements UndoPreparedListener {

        private static final long serialVersionUID = 4334801952315451904L;

        @Override
        public void onUndoPrepared() {
            LOG.d("onUndoPrepared");
        }

        @Override
        public void onUndoCancelled() {
            LOG.d("onUndoCancelled");
            lazySyncDelay().cancel();
            // Removing itself stops further callbacks after the first cancel, and the delay is
            // cancelled first so sync is no longer held back.
            mUndoableGroup.removeListener(this);
        }

        @Override
        public void onUndoRun(@NonNull Context context) {
            LOG.d("onUndoRun");
        }
    }

    private enum CompletionStatus {
        OK,
        FAILED
    }
}
