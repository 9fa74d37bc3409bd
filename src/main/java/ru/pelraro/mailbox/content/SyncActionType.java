/*
 * Maps each kind of offline mail change to a factory that builds the three commands for its sync
 * life cycle. The add command records the change locally from typed parameters. The sync command
 * later sends the change recorded under a transaction id. The clear command removes that recorded
 * sync info. A caller gets the factory from the enum constant and must pass the parameter type
 * that factory was declared with. All three category-style constants share one send command and
 * one delete command, while the folder mark and folder move constants each have their own pair.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.MailCategoryChangeCommand;
import ru.pelraro.mailbox.cmd.ChangeMailCategoryAndSyncCommand;
import ru.pelraro.mailbox.cmd.SendMailCategoryChangeCommand;
import ru.pelraro.mailbox.cmd.SyncChangeFolderMarkCommand;
import ru.pelraro.mailbox.cmd.SyncChangeFolderMoveCommand;
import ru.pelraro.mailbox.cmd.database.DeleteMailCategorySyncInfoCommand;
import ru.pelraro.mailbox.cmd.database.CategoryChangeFlowCommand;
import ru.pelraro.mailbox.cmd.database.folders.mark.FolderMarkParams;
import ru.pelraro.mailbox.cmd.database.folders.move.FolderMoveParams;
import ru.pelraro.mailbox.cmd.database.folders.sync.mark.DeleteFolderMarkSyncInfoCommand;
import ru.pelraro.mailbox.cmd.database.folders.sync.mark.FolderMarkSyncCommand;
import ru.pelraro.mailbox.cmd.database.folders.sync.move.DeleteFolderMoveSyncInfoCommand;
import ru.pelraro.mailbox.cmd.database.folders.sync.move.ChangeFolderMoveSyncCommand;

/**
 * Each constant carries its factory in the constructor, so adding a new action type means
 * supplying a factory for it here.
 */
public enum SyncActionType {
    /**
     * The string is fixed in each constant body rather than taken from name(), so it stays as
     * written even if the constant is renamed.
     */
    CHANGE_MAIL_META_THREAD(new SyncChangeMetaThreadFactory()) {
        @Override
        public String toString() {
            return "CHANGE_MAIL_META_THREAD";
        }
    },
    DROP_MAIL_CATEGORY(new SyncDropCategoriesFactory()) {
        @Override
        public String toString() {
            return "DROP_MAIL_CATEGORY";
        }
    },
    CHANGE_MAIL_TRANSACTION_CATEGORY(new SyncChangeTransactionsCategoriesFactory()) {
        @Override
        public String toString() {
            return "CHANGE_MAIL_TRANSACTION_CATEGORY";
        }
    },
    CHANGE_MAIL_FOLDER_MARK(new SyncChangeFolderMarkFactory()) {
        @Override
        public String toString() {
            return "CHANGE_MAIL_FOLDER_MARK";
        }
    },
    CHANGE_MAIL_FOLDER_MOVE(new SyncChangeFolderMoveFactory()) {
        @Override
        public String toString() {
            return "CHANGE_MAIL_FOLDER_MOVE";
        }
    };

    /**
     * Declared with a raw type, because each constant holds a factory with a different parameter
     * type.
     */
    private final SyncActionsFactory mSyncActionsFactory;

    SyncActionType(SyncActionsFactory<?> syncActionsFactory) {
        mSyncActionsFactory = syncActionsFactory;
    }

    /**
     * T is chosen by the caller and is not checked. If it does not match the factory's declared
     * parameter type, the compiler-generated cast inside the concrete factory throws
     * ClassCastException when createAddSyncOperationCommand is called.
     */
    @SuppressWarnings("unchecked")
    public <T> SyncActionsFactory<T> getSyncActionsFactory() {
        return mSyncActionsFactory;
    }

    /**
     * Immutable input for CHANGE_MAIL_META_THREAD. None of the values are validated here, so a
     * null mail id is passed on as is.
     */
    public static class ChangeMetaThreadParams {

        private final long mMetaThreadId;
        private final String mMailId;
        private final boolean mAddFilter;

        public ChangeMetaThreadParams(long metaThreadId, String mailId, boolean addFilter) {
            mMetaThreadId = metaThreadId;
            mMailId = mailId;
            mAddFilter = addFilter;
        }

        public boolean isAddFilter() {
            return mAddFilter;
        }

        public long getMetaThreadId() {
            return mMetaThreadId;
        }

        public String getMailId() {
            return mMailId;
        }
    }

    /**
     * Immutable input for DROP_MAIL_CATEGORY. It carries no category, because the change only
     * targets the mail and the filter flag.
     */
    public static class DropCategoryParams {

        private final boolean mAddFilter;
        private final String mMailId;

        public DropCategoryParams(boolean addFilter, String mailId) {
            mAddFilter = addFilter;
            mMailId = mailId;
        }

        public boolean isAddFilter() {
            return mAddFilter;
        }

        public String getMailId() {
            return mMailId;
        }
    }

    /**
     * Immutable input for CHANGE_MAIL_TRANSACTION_CATEGORY, holding the new category alongside the
     * mail id and the filter flag.
     */
    public static class ChangeMailCategoryParams {

        private final MailItemTransactionCategory mCategory;
        private final boolean mAddFilter;
        private final String mMailId;

        public ChangeMailCategoryParams(MailItemTransactionCategory category, boolean addFilter, String mailId) {
            mCategory = category;
            mAddFilter = addFilter;
            mMailId = mailId;
        }

        public boolean isAddFilter() {
            return mAddFilter;
        }

        public MailItemTransactionCategory getCategory() {
            return mCategory;
        }

        public String getMailId() {
            return mMailId;
        }
    }

    /**
     * Stateless strategy, so each enum constant shares one instance for every call. The
     * transaction id links a change recorded by the add command to its later sync and clear
     * commands.
     */
    public abstract static class SyncActionsFactory<T> {

        /**
         * Builds the command that records the change locally. It is the only step that receives
         * the mailbox context and the typed parameters.
         */
        public abstract Command createAddSyncOperationCommand(Context context, MailboxContext mailboxContext, T syncParams);

        /**
         * Builds the command that sends the change already recorded under transactionId; it needs
         * only the context and that id.
         */
        public abstract Command createSyncOperationCommand(Context context, Integer transactionId);

        /**
         * Builds the command that removes the recorded sync info for transactionId once it is no
         * longer needed.
         */
        public abstract Command createClearSyncOperationCommand(Context context, Integer transactionId);
    }

    /**
     * Meta-thread changes reuse the mail-category sync and clear commands, so the add command must
     * store its change under the same sync info that SendMailCategoryChangeCommand reads.
     */
    public static class SyncChangeMetaThreadFactory extends SyncActionsFactory<ChangeMetaThreadParams> {

        @Override
        public Command createAddSyncOperationCommand(Context context, MailboxContext mailboxContext, ChangeMetaThreadParams syncParams) {
            // Argument order is mail id, then meta-thread id, then the filter flag, so the
            // constructor's parameter order must stay aligned with it.
            return new ChangeMailCategoryAndSyncCommand(context, mailboxContext, syncParams.getMailId(), syncParams.getMetaThreadId(), syncParams.isAddFilter());
        }

        @Override
        public Command createSyncOperationCommand(Context context, Integer transactionId) {
            return new SendMailCategoryChangeCommand(context, transactionId);
        }

        @Override
        public Command createClearSyncOperationCommand(Context context, Integer transactionId) {
            return new DeleteMailCategorySyncInfoCommand(context, transactionId);
        }
    }

    /**
     * Differs from the transaction-category factory only in its add command, which takes no
     * category.
     */
    public static class SyncDropCategoriesFactory extends SyncActionsFactory<DropCategoryParams> {

        @Override
        public Command createAddSyncOperationCommand(Context context, MailboxContext mailboxContext, DropCategoryParams syncParams) {
            return new MailCategoryChangeCommand(context, mailboxContext, syncParams.getMailId(), syncParams.isAddFilter());
        }

        @Override
        public Command createSyncOperationCommand(Context context, Integer transactionId) {
            // Same send command as the other category factories, so it must read whatever the
            // drop-category add command stored.
            return new SendMailCategoryChangeCommand(context, transactionId);
        }

        @Override
        public Command createClearSyncOperationCommand(Context context, Integer transactionId) {
            return new DeleteMailCategorySyncInfoCommand(context, transactionId);
        }
    }

    public static class SyncChangeTransactionsCategoriesFactory extends SyncActionsFactory<ChangeMailCategoryParams> {

        @Override
        public Command createAddSyncOperationCommand(Context context, MailboxContext mailboxContext, ChangeMailCategoryParams syncParams) {
            // Passes the target category from the parameters, which the drop-category path does
            // not.
            return new CategoryChangeFlowCommand(context, mailboxContext, syncParams.getMailId(), syncParams.getCategory(), syncParams.isAddFilter());
        }

        @Override
        public Command createSyncOperationCommand(Context context, Integer transactionId) {
            return new SendMailCategoryChangeCommand(context, transactionId);
        }

        @Override
        public Command createClearSyncOperationCommand(Context context, Integer transactionId) {
            return new DeleteMailCategorySyncInfoCommand(context, transactionId);
        }
    }


    /**
     * Folder mark changes use dedicated sync and clear commands rather than the mail-category
     * ones, so their records are kept apart from category changes.
     */
    public static class SyncChangeFolderMarkFactory extends SyncActionsFactory<FolderMarkParams> {

        @Override
        public Command createAddSyncOperationCommand(Context context, MailboxContext mailboxContext, FolderMarkParams syncParams) {
            // FolderMarkParams is handed through unchanged instead of being split into fields as
            // the category factories do.
            return new FolderMarkSyncCommand(context, mailboxContext, syncParams);
        }

        @Override
        public Command createSyncOperationCommand(Context context, Integer transactionId) {
            return new SyncChangeFolderMarkCommand(context, transactionId);
        }

        @Override
        public Command createClearSyncOperationCommand(Context context, Integer transactionId) {
            return new DeleteFolderMarkSyncInfoCommand(context, transactionId);
        }
    }


    /**
     * Mirrors the folder mark factory, but every command here targets folder move records.
     */
    public static class SyncChangeFolderMoveFactory extends SyncActionsFactory<FolderMoveParams> {

        @Override
        public Command createAddSyncOperationCommand(Context context, MailboxContext mailboxContext, FolderMoveParams syncParams) {
            return new ChangeFolderMoveSyncCommand(context, mailboxContext, syncParams);
        }

        @Override
        public Command createSyncOperationCommand(Context context, Integer transactionId) {
            // Must read the records written by ChangeFolderMoveSyncCommand for the same
            // transaction id.
            return new SyncChangeFolderMoveCommand(context, transactionId);
        }

        @Override
        public Command createClearSyncOperationCommand(Context context, Integer transactionId) {
            return new DeleteFolderMoveSyncInfoCommand(context, transactionId);
        }
    }
}
