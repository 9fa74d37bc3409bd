/*
 * Provides the editor used to change whole mail folders: marking, moving, removing, spam and
 * unspam. Each operation first queues folder access checks for the current folder and any target,
 * then builds a sync-operation command from the matching SyncActionType factory with parameters
 * made from the selected folders. Submitting runs the queued checks before the base editor submits
 * the command, so a failing check leaves the command unsent. On success, an undo listener is
 * attached to the returned Undoable.
 */
package ru.pelraro.mailbox.content.impl;

import android.support.annotation.NonNull;

import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.JustUndoPreparedListener;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.cmd.Undoable;
import ru.pelraro.mailbox.cmd.database.folders.mark.FolderMarkParams;
import ru.pelraro.mailbox.cmd.database.folders.move.FolderMoveParams;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.Editor;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailBoxFolderManager;
import ru.pelraro.mailbox.content.SyncActionType;

public class MailBoxFolderManagerImpl implements MailBoxFolderManager {

    private final DefaultDataManagerImpl mDataManager;

    public MailBoxFolderManagerImpl(@NonNull DefaultDataManagerImpl dataManager) {
        mDataManager = dataManager;
    }

    @Override
    public @NonNull Editor<? extends Editor<?>> edit(@NonNull MailBoxFolder folder) {
        // A single folder is wrapped in an immutable one-element list, so both edit overloads
        // share one editor class.
        return new MailBoxFolderEditor(Collections.singletonList(folder));
    }

    @Override
    public @NonNull Editor<? extends Editor<?>> edit(@NonNull List<MailBoxFolder> folders) {
        return new MailBoxFolderEditor(folders);
    }

    private class MailBoxFolderEditor extends BaseEditor<MailBoxFolderEditor> {

        /**
         * Folders this editor acts on; every command it builds is made from the whole list.
         */
        private final List<MailBoxFolder> mMailBoxFolders;

        public MailBoxFolderEditor(@NonNull List<MailBoxFolder> folders) {
            super(mDataManager.getApplicationContext(), mDataManager);
            mMailBoxFolders = folders;
        }

        @Override
        public Undoable mark(MarkOperation operation) throws AccessibilityException {
            // Marking does not move folders, so only the current folder is queued for the access
            // check.
            getAccessChecker().addPendingFolderAccessCheck(mDataManager.getCurrentFolderId());
            final Command<?, ?> markCommand = SyncActionType.CHANGE_MAIL_FOLDER_MARK.getSyncActionsFactory()
                    .createAddSyncOperationCommand(mDataManager.getApplicationContext(), getMailboxContext(),
                            FolderMarkParams.create(mMailBoxFolders, operation));
            return submit(markCommand, MailBoxFolder.class);
        }

        @Override
        public Undoable move(long destinationFolderId) throws AccessibilityException {
            // Both the current folder and the destination must pass the access check before the
            // move command is submitted.
            getAccessChecker()
                    .addPendingFolderAccessCheck(mDataManager.getCurrentFolderId())
                    .addPendingFolderAccessCheck(destinationFolderId);
            final Command<?, ?> moveCommand = moveCommandToDestination(destinationFolderId);
            return submit(moveCommand, MailBoxFolder.class);
        }

        @Override
        public Undoable remove() throws AccessibilityException {
            // -1 is passed as the destination for removal. The current folder is checked for
            // access before submitting.
            getAccessChecker().addPendingFolderAccessCheck(mDataManager.getCurrentFolderId());
            final Command<?, ?> moveCommand = moveCommandToDestination(-1L);
            return submit(moveCommand, MailBoxFolder.class);
        }

        @Override
        public Undoable spam() throws AccessibilityException {
            // spam and unspam both queue id 950 for checking besides the current folder; spam
            // moves the folders to 950, while unspam moves them to 0.
            getAccessChecker()
                    .addPendingFolderAccessCheck(mDataManager.getCurrentFolderId())
                    .addPendingFolderAccessCheck(950L);
            final Command<?, ?> moveCommand = moveCommandToDestination(950L);
            return submit(moveCommand, MailBoxFolder.class);
        }

        /**
         * Shared by move, remove, spam and unspam; only the destination id differs between them.
         */
        private Command<?, ?> moveCommandToDestination(long destinationFolderId) {
            return SyncActionType.CHANGE_MAIL_FOLDER_MOVE.getSyncActionsFactory().createAddSyncOperationCommand(
                    mDataManager.getApplicationContext(), getMailboxContext(),
                    FolderMoveParams.fromFolders(mMailBoxFolders, destinationFolderId));
        }

        @Override
        public Undoable unspam() throws AccessibilityException {
            getAccessChecker()
                    .addPendingFolderAccessCheck(mDataManager.getCurrentFolderId())
                    .addPendingFolderAccessCheck(950L);
            final Command<?, ?> moveCommand = moveCommandToDestination(0L);
            return submit(moveCommand, MailBoxFolder.class);
        }

        @Override
        public MailBoxFolderEditor unsubscribe() throws AccessibilityException {
            throw new UnsupportedOperationException();
        }

        /**
         * Every operation in this editor goes through this overload, so the undo listener always
         * receives false as the move flag.
         */
        @Override
        <V> Undoable submit(Command<?, ?> command, Class<V> ignoredClass) throws AccessibilityException {
            return submit(command, ignoredClass, false);
        }

        <V> Undoable submit(Command<?, ?> command, Class<V> ignoredClass, boolean isMoveOperation) throws AccessibilityException {
            // Runs the checks queued by the calling operation. If one throws
            // AccessibilityException, the command is never submitted and no listener is added.
            getAccessChecker().executeChecks();
            Undoable awaitableExecutor = super.submit(command, ignoredClass);
            // The listener is attached after submission and gets the data manager, the profile
            // login, the move flag and whether the editor works in a search folder context.
            awaitableExecutor.addUndoPreparedListener(new JustUndoPreparedListener(mDataManager, getMailboxContext().getProfile()
                    .getLogin(), isMoveOperation, isSearchFolderContext()));
            return awaitableExecutor;
        }
    }
}
