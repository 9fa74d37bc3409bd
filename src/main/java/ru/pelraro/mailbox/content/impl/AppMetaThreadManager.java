/*
 * Serves meta threads to the data layer and turns user actions on them into queued sync
 * operations. Reads prefer the MetaThreadsCache held by the DefaultDataManagerImpl and fall back
 * to a database load run through the arbiter. Position lookups run a GetMetaThreadsPositionCommand
 * whose future is kept in mLocationFuture, so only the latest request stays live. Edits go through
 * the inner MetaThreadEditor, which wraps each mark or move in an add-sync-operation command and
 * hands it to the editor submit chain, where access checks run before the command is submitted and
 * an undo listener is attached after.
 */
package ru.pelraro.mailbox.content.impl;

import android.app.Application;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.arbiter.ArbiterProvider;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandFuture;
import ru.pelraro.mailbox.cmd.GetMetaThreadsPositionCommand;
import ru.pelraro.mailbox.cmd.ImmediateResultFuture;
import ru.pelraro.mailbox.cmd.JustUndoPreparedListener;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.cmd.Undoable;
import ru.pelraro.mailbox.cmd.database.DbResultHolder;
import ru.pelraro.mailbox.cmd.database.folders.mark.FolderMarkParams;
import ru.pelraro.mailbox.cmd.database.folders.move.FolderMoveParams;
import ru.pelraro.mailbox.cmd.database.metathreads.LoadMetaThreadsDbCmd;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.Editor;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.mailbox.content.MetaThread;
import ru.pelraro.mailbox.content.MetaThreadManager;
import ru.pelraro.mailbox.content.SyncActionType;

public class AppMetaThreadManager implements MetaThreadManager {

    private final DefaultDataManagerImpl mDataManager;
    @Nullable
    private CommandFuture<Object> mLocationFuture;

    public AppMetaThreadManager(@NonNull DefaultDataManagerImpl dataManager) {
        mDataManager = dataManager;
    }

    @Override
    public String[] getContentTypes() {
        return new String[]{
                "vnd.android.cursor.dir/vnd.com.my.mailbox.content.meta_threads",
                "vnd.android.cursor.item/vnd.com.my.mailbox.content.meta_threads"
        };
    }

    @Override
    @NonNull
    public Editor<? extends Editor<?>> edit(@NonNull MetaThread metaThread) {
        // A single thread is wrapped in a one-element list so both edit overloads share the same
        // list-based editor.
        return new MetaThreadEditor(Collections.singletonList(metaThread));
    }

    @Override
    @NonNull
    public Editor<? extends Editor<?>> edit(@NonNull List<MetaThread> metaThreads) {
        return new MetaThreadEditor(metaThreads);
    }

    @Override
    @NonNull
    public CommandFuture<List<MetaThread>> getMetaThreads() {
        MetaThreadsCache cache = mDataManager.getCache().getMetaThreadsCache();
        List<MetaThread> cachedMetaThreads = cache.getAll();
        String profile = mDataManager.getActiveLogin();
        Application context = mDataManager.getApplicationContext();

        // A non-empty cache answers at once with a new ArrayList, so callers can change the
        // returned list without touching the cache. An empty cache is treated as not loaded and
        // always falls through to the database, even when the account has no meta threads.
        if (!cachedMetaThreads.isEmpty()) {
            ArrayList<MetaThread> result = new ArrayList<>(cachedMetaThreads);
            return new ImmediateResultFuture<>(result);
        }
        // The load is scoped to the active login and executed on the arbiter for the application
        // context; its result is wrapped in a DbResultHolder to match the CommandFuture return
        // type.
        LoadMetaThreadsDbCmd command = new LoadMetaThreadsDbCmd(context, new LoadMetaThreadsDbCmd.LoadMetaThreadsParams(profile));
        return new DbResultHolder<>(command.execute(ArbiterProvider.getArbiter(context)));
    }

    @Override
    @NonNull
    public List<MetaThread> getMetaThreadsFromCache() {
        MetaThreadsCache cache = mDataManager.getCache().getMetaThreadsCache();
        // Returns what cache.getAll() gives, without the copy that getMetaThreads makes, and never
        // goes to the database.
        return cache.getAll();
    }

    @Override
    @Nullable
    public MetaThread getMetaThreadFromCache(@NonNull String profile, long id) {
        MetaThreadsCache cache = mDataManager.getCache().getMetaThreadsCache();
        // Lookup is by id and profile together; null means nothing is cached for that pair, and
        // there is no database fallback.
        return cache.get(id, profile);
    }

    @Override
    @NonNull
    public <T extends MailItem<?>> CommandFuture<Object> locateMetaThreads(@NonNull List<T> mailItems) {
        // Cancelling the previous future first means an outdated position lookup from this manager
        // is cancelled rather than left running alongside the new one.
        if (mLocationFuture != null) {
            mLocationFuture.cancel();
        }
        String currentProfile = mDataManager.getActiveLogin();
        long currentFolderId = mDataManager.getCurrentFolderId();
        GetMetaThreadsPositionCommand<T> cmd = new GetMetaThreadsPositionCommand<>(mDataManager.getApplicationContext(),
                currentProfile, currentFolderId, mailItems);
        mLocationFuture = cmd.execute(ArbiterProvider.getArbiter(mDataManager.getApplicationContext()));
        return mLocationFuture;
    }

    /**
     * Editor over a fixed list of meta threads; every action builds a command from that list and
     * submits it with MetaThread.class as the result type.
     */
    private class MetaThreadEditor extends BaseEditor<MetaThreadEditor> {
        private final List<MetaThread> mMetaThreads;

        public MetaThreadEditor(@NonNull List<MetaThread> metaThreads) {
            super(mDataManager.getApplicationContext(), mDataManager);
            mMetaThreads = metaThreads;
        }

        @Override
        public Undoable mark(MarkOperation markAction) throws AccessibilityException {
            Command syncActionAddCmd = SyncActionType.CHANGE_MAIL_FOLDER_MARK.getSyncActionsFactory()
                    .createAddSyncOperationCommand(mDataManager.getApplicationContext(),
                            getMailboxContext(),
                            FolderMarkParams.fromMetaThreads(mMetaThreads, markAction));
            return submit(syncActionAddCmd, MetaThread.class);
        }

        @Override
        public Undoable move(long folderId) throws AccessibilityException {
            // Targets that MailBoxFolder.isTrash accepts are routed to remove(), so they get the
            // same pending access checks and fixed target folder as an explicit delete.
            if (MailBoxFolder.isTrash(folderId)) {
                return remove();
            }
            return submit(createMoveCommand(folderId), MetaThread.class);
        }

        @Override
        public Undoable remove() throws AccessibilityException {
            // Checks are only queued here, for the current folder and the target; they run later
            // in submit, before the move command is handed over, so a failed check stops the move
            // with an AccessibilityException.
            getAccessChecker().addPendingFolderAccessCheck(mDataManager.getCurrentFolderId())
                    .addPendingFolderAccessCheck(500002L);
            return submit(createMoveCommand(500002L), MetaThread.class);
        }

        @Override
        public Undoable spam() throws AccessibilityException {
            return submit(createMoveCommand(950L), MetaThread.class);
        }

        @Override
        public Undoable unspam() throws AccessibilityException {
            throw new UnsupportedOperationException();
        }

        @Override
        public MetaThreadEditor unsubscribe() throws AccessibilityException {
            throw new UnsupportedOperationException();
        }

        /**
         * Shared by move, remove and spam; only the target folder id differs, and the params are
         * built from the editor's thread list.
         */
        private Command createMoveCommand(long folderId) {
            return SyncActionType.CHANGE_MAIL_FOLDER_MOVE.getSyncActionsFactory()
                    .createAddSyncOperationCommand(
                            mDataManager.getApplicationContext(),
                            getMailboxContext(),
                            FolderMoveParams.fromMetaThreads(mMetaThreads, folderId));
        }

        @Override
        <V> Undoable submit(Command<?, ?> command, Class<V> clazz) throws AccessibilityException {
            return submit(command, clazz, false);
        }

        <V> Undoable submit(Command<?, ?> command, Class<V> clazz, boolean forceShowProgress) throws AccessibilityException {
            // Pending checks run first so nothing is submitted when access fails. The undo
            // listener is attached after super.submit returns, using the login of the mailbox
            // context's profile and this editor's search-folder flag.
            getAccessChecker().executeChecks();
            Undoable undoable = super.submit(command, clazz);
            undoable.addUndoPreparedListener(new JustUndoPreparedListener(mDataManager, getMailboxContext().getProfile()
                    .getLogin(), forceShowProgress, isSearchFolderContext()));
            return undoable;
        }
    }
}
