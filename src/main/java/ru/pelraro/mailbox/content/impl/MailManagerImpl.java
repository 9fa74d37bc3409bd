/*
 * Turns a list of mail ids into a MailEditor. Each editor action queues folder access checks,
 * builds one mailbox command and submits it through BaseEditor. The three-argument submit runs the
 * queued checks first, so a failed check throws before any command is submitted. It then attaches
 * a JustUndoPreparedListener to the returned Undoable.
 */
package ru.pelraro.mailbox.content.impl;

import android.app.Application;

import java.util.Arrays;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.JustUndoPreparedListener;
import ru.pelraro.mailbox.cmd.MarkMessagesFlagCommand;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.cmd.MoveMailsCommand;
import ru.pelraro.mailbox.cmd.Undoable;
import ru.pelraro.mailbox.cmd.database.SetMessagesFlagCommand;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.MailManager;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "MailManagerImpl")
public class MailManagerImpl implements MailManager {

    private static final Log LOG = Log.getLog(MailManagerImpl.class);
    private final DefaultDataManagerImpl mDataManager;

    public MailManagerImpl(DefaultDataManagerImpl dataManager) {
        mDataManager = dataManager;
    }

    @Override
    public MailEditor edit(String[] ids) {
        // Both edit overloads return a new editor; the single-id form wraps the id in a
        // one-element array.
        return new MailEditor(ids);
    }

    @Override
    public MailEditor edit(String id) {
        return new MailEditor(new String[]{id});
    }

    public class MailEditor extends BaseEditor<MailEditor> {

        /**
         * Email id of emails to operate on.
         */
        private String[] mMailIds;

        public MailEditor(String[] ids) {
            super(mDataManager.getApplicationContext(), mDataManager);
            // The ids are copied, so changing the caller's array afterwards does not change which
            // mails this editor acts on. A null array throws NullPointerException here.
            mMailIds = Arrays.copyOf(ids, ids.length);
        }

        @Override
        public Undoable mark(MarkOperation markCode) throws AccessibilityException {
            // Only the current folder is checked; the queued check is executed inside submit.
            getAccessChecker().addPendingFolderAccessCheck(mDataManager.getCurrentFolderId());
            return submit(
                    new MarkMessagesFlagCommand(
                            mDataManager.getApplicationContext(), getMailboxContext(), markCode, mMailIds),
                    MailMessage.class);
        }

        @Override
        public Undoable move(final long folderId) throws AccessibilityException {
            // Both the current folder and the destination folder must pass the access checks.
            getAccessChecker().addPendingFolderAccessCheck(mDataManager.getCurrentFolderId())
                    .addPendingFolderAccessCheck(folderId);
            LOG.d("move mails : " + Arrays.toString(mMailIds) + " dst folder " + folderId);
            // Only move passes true for the move flag that reaches JustUndoPreparedListener; spam
            // and unspam use the two-argument submit and pass false.
            return submit(
                    new MoveMailsCommand(
                            mDataManager.getApplicationContext(),
                            getMailboxContext(),
                            folderId,
                            4,
                            mMailIds),
                    MailMessage.class, true);
        }

        @Override
        public Undoable remove() throws AccessibilityException {
            // Removal is a move to folder id -1, so it gets the same access checks and move flag
            // as move.
            return move(-1L);
        }

        @Override
        public Undoable spam() throws AccessibilityException {
            // Folder 950 is both access-checked and used as the destination below.
            getAccessChecker().addPendingFolderAccessCheck(mDataManager.getCurrentFolderId())
                    .addPendingFolderAccessCheck(950L);
            return submit(
                    new MoveMailsCommand(
                            mDataManager.getApplicationContext(),
                            getMailboxContext(),
                            950L,
                            2,
                            mMailIds),
                    MailMessage.class);
        }

        @Override
        public Undoable unspam() throws AccessibilityException {
            LOG.d("unspam start");
            // Folder 0 is both access-checked and used as the destination below.
            getAccessChecker().addPendingFolderAccessCheck(mDataManager.getCurrentFolderId())
                    .addPendingFolderAccessCheck(0L);
            LOG.d("unspam submit");
            return submit(
                    new MoveMailsCommand(
                            mDataManager.getApplicationContext(),
                            getMailboxContext(),
                            0L,
                            2,
                            mMailIds),
                    MailMessage.class);
        }

        @Override
        public MailEditor unsubscribe() throws AccessibilityException {
            getAccessChecker().addPendingFolderAccessCheck(mDataManager.getCurrentFolderId());
            Application context = mDataManager.getApplicationContext();
            // Sets flag 8 on the selected ids through SetMessagesFlagCommand, wrapped in a
            // MarkMessagesFlagCommand so it goes through the same submit path as mark.
            SetMessagesFlagCommand setMessagesFlagCommand =
                    new SetMessagesFlagCommand(context, SetMessagesFlagCommand.SetMessagesFlagParams.setFlag(getMailboxContext(), 8, mMailIds));
            // The Undoable from submit is discarded and the editor itself is returned, so callers
            // of unsubscribe get no undo handle.
            submit(
                    new MarkMessagesFlagCommand(context,
                            getMailboxContext(),
                            setMessagesFlagCommand),
                    MailMessage.class);
            return this;
        }

        @Override
        <V> Undoable submit(Command<?, ?> command, Class<V> clazz) throws AccessibilityException {
            // Every submit without an explicit flag is treated as not a move.
            return submit(command, clazz, false);
        }

        <V> Undoable submit(Command<?, ?> command, Class<V> clazz, boolean move) throws AccessibilityException {
            // Running the queued checks before super.submit means a denied folder throws
            // AccessibilityException and no command is submitted.
            getAccessChecker().executeChecks();
            Undoable undoable = super.submit(command, clazz);
            // The listener gets the profile login, the move flag and whether the editor works in a
            // search-folder context.
            undoable.addUndoPreparedListener(new JustUndoPreparedListener(mDataManager, getMailboxContext().getProfile().getLogin(), move, isSearchFolderContext()));
            return undoable;
        }
    }
}
