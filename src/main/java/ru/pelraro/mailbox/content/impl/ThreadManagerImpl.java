/*
 * Turns thread ids or thread representations into a ThreadEditor that acts on one source folder.
 * Every edit overload ends in edit(List<String>, long). A single id is wrapped in a one-element
 * list. A representation supplies its thread id and folder. A list of representations must share
 * exactly one folder, and a bare id array uses the data manager's current folder. The editor
 * builds mark and move database commands, checks access to the source folder, wraps the command in
 * a CommandBatch and attaches a JustUndoPreparedListener to the resulting Undoable, while remove,
 * spam and unspam are moves to fixed target ids.
 */
package ru.pelraro.mailbox.content.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.pelraro.mailbox.cmd.CommandBatch;
import ru.pelraro.mailbox.cmd.JustUndoPreparedListener;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.Undoable;
import ru.pelraro.mailbox.cmd.database.MarkThreadsDbCmd;
import ru.pelraro.mailbox.cmd.database.MoveThreadsDbCmd;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.Editor;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.ThreadManager;

/**
 * Builds thread editors bound to one source folder. Every edit overload ends in a
 * ThreadEditor, so all operations run against exactly one source folder id.
 */
public class ThreadManagerImpl implements ThreadManager {

    /**
     * Shared with every ThreadEditor, which takes its application context, the current folder id
     * and the undo listener's data manager from it.
     */
    private final DefaultDataManagerImpl mDataManager;

    public ThreadManagerImpl(DefaultDataManagerImpl dataManager) {
        mDataManager = dataManager;
    }

    @Override
    public Editor<? extends Editor<?>> edit(String id, long srcFolder) {
        return edit(Collections.singletonList(id), srcFolder);
    }

    @Override
    public Editor<? extends Editor<?>> edit(MailThreadRepresentation thread) {
        return edit(thread.getMailThread().getId(), thread.getFolderId());
    }

    @Override
    public Editor<? extends Editor<?>> edit(List<MailThreadRepresentation> threads) {
        // The set keeps only distinct folder ids, so the size check catches mixed folders. An
        // empty list also gives size 0 and throws. Example: two threads in folder 5 give {5} and
        // pass, while one in 5 and one in 7 give {5, 7} and throw.
        Set<Long> folderIds = new HashSet<>();
        List<String> threadIds = new ArrayList<>();
        for (MailThreadRepresentation threadRepresentation : threads) {
            folderIds.add(threadRepresentation.getFolderId());
            threadIds.add(threadRepresentation.getMailThread().getId());
        }
        if (folderIds.size() != 1) {
            throw new IllegalArgumentException("This method assumes that all representations are from the same folder");
        }
        return edit(threadIds, folderIds.iterator().next());
    }

    @Override
    public ThreadEditor edit(List<String> threadIds, long folderId) {
        return new ThreadEditor(threadIds, folderId);
    }

    @Override
    public ThreadEditor edit(String[] threadIds) {
        // The current folder id is read once here and stored as a plain long, so the editor stays
        // on that folder even if the current folder changes later. Arrays.asList gives a view of
        // the caller's array, so later writes to the array show through in the editor's list.
        return edit(Arrays.asList(threadIds), mDataManager.getCurrentFolderId());
    }

    public class ThreadEditor extends BaseEditor<ThreadEditor> {

        /**
         * Thread ids and the folder they are taken to be in; both are set once and passed into
         * every command this editor builds.
         */
        private List<String> mThreadIds;
        private long mSrcFolderId;

        public ThreadEditor(List<String> threadIds, long srcFolderId) {
            super(ThreadManagerImpl.this.mDataManager.getApplicationContext(), ThreadManagerImpl.this.mDataManager);
            mThreadIds = threadIds;
            mSrcFolderId = srcFolderId;
        }

        @Override
        public Undoable mark(MarkOperation operation) throws AccessibilityException {
            // The login is read from the mailbox profile at call time, and marks go through the
            // two-argument submit, so the undo listener gets justUndoable false.
            MarkThreadsDbCmd dbCmd = new MarkThreadsDbCmd(getContext(),
                    new MarkThreadsDbCmd.MarkParams(operation, mThreadIds, getLogin(), mSrcFolderId));
            return submit(dbCmd, MailThreadRepresentation.class);
        }

        @Override
        public Undoable move(long targetId) throws AccessibilityException {
            // The target folder goes through withPendingAccessCheck before the command is built;
            // submit then adds the source folder and runs executeChecks.
            withPendingAccessCheck(targetId);
            MoveThreadsDbCmd dbCmd = new MoveThreadsDbCmd(getContext(), new MoveThreadsDbCmd.MoveThreadsParams(
                    getLogin(), mThreadIds, mSrcFolderId, targetId));
            // Moves pass justUndoable as true to the JustUndoPreparedListener, unlike marks.
            return submit(dbCmd, MailThreadRepresentation.class, true);
        }

        @Override
        public Undoable remove() throws AccessibilityException {
            // 500002 is the trash folder
            if (mSrcFolderId != 500002L) {
                throw new IllegalStateException("Cannot remove thread not being in trash folder");
            }
            // Only threads already in folder 500002 get here, and they are moved to target id -1
            // through the same path as any other move, including its access checks.
            return move(-1L);
        }

        @Override
        public Undoable spam() throws AccessibilityException {
            // Unlike unspam, this accepts any source folder and moves the threads to folder 950,
            // the id the comment in unspam gives for spam.
            return move(950L);
        }

        @Override
        public Undoable unspam() throws AccessibilityException {
            // 950 is the spam folder
            if (mSrcFolderId != 950L) {
                throw new IllegalStateException("Cannot unspam thread not being in spam folder");
            }
            // Threads leaving folder 950 are moved to target id 0.
            return move(0L);
        }

        @Override
        public ThreadEditor unsubscribe() throws AccessibilityException {
            // Any call throws, so callers cannot unsubscribe through a thread editor.
            throw new UnsupportedOperationException("thread unsubscribe is unavailable");
        }

        @Override
        <V> Undoable submit(Command<?, ?> cmd, Class<V> clazz) throws AccessibilityException {
            // Everything except moves reaches the three-argument form with justUndoable false.
            return submit(cmd, clazz, false);
        }

        <V> Undoable submit(Command<?, ?> cmd, Class<V> clazz, boolean justUndoable) throws AccessibilityException {
            // The source folder check is added and all pending checks executed before the batch is
            // built, so if the checks throw, no command is submitted.
            getAccessChecker()
                    .addPendingFolderAccessCheck(mSrcFolderId)
                    .executeChecks();
            // Even a single command is wrapped in a CommandBatch before BaseEditor.submit sees it.
            CommandBatch batch = new CommandBatch(getContext(), getMailboxContext());
            batch.addCommand(cmd);
            Undoable undoable = super.submit(batch, clazz);
            // The listener receives the data manager, the account login, the justUndoable flag and
            // whether the editor works in a search-folder context. It can only be attached once
            // super.submit has returned the Undoable.
            undoable.addUndoPreparedListener(new JustUndoPreparedListener(ThreadManagerImpl.this.mDataManager, getMailboxContext().getProfile().getLogin(), justUndoable, isSearchFolderContext()));
            return undoable;
        }

        private String getLogin() {
            return getProfile().getLogin();
        }

        private MailboxProfile getProfile() {
            return getMailboxContext().getProfile();
        }
    }
}
