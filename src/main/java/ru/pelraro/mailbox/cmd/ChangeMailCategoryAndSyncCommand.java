/*
 * Clears a message's mail category and then records the change for syncing. The steps run as a
 * chain in onExecuteCommand, where each finished command queues the next. First the message is
 * selected, then its category is reset, then it is moved to the target folder if it lives
 * elsewhere. After that the folder's meta thread is selected, sync info is inserted, a sync action
 * pointing at that info is inserted, and finally an account sync is requested. A step that yields
 * a null result or zero rows queues nothing, and the chain stops there. Cache notifications are
 * held back for the whole run.
 */
package ru.pelraro.mailbox.cmd;

import android.accounts.Account;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import javax.annotation.CheckForNull;

import ru.pelraro.mailbox.cmd.database.ChangeMailCategoryCommand;
import ru.pelraro.mailbox.cmd.database.InsertChangeCategorySyncInfoCommand;
import ru.pelraro.mailbox.cmd.database.InsertSyncActionToDb;
import ru.pelraro.mailbox.cmd.database.SelectMetaThreadCommand;
import ru.pelraro.mailbox.cmd.prefetch.SelectMessageCommand;
import ru.pelraro.mailbox.cmd.server.CommandParams;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.SyncAccountCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ChangeMailCategorySyncInfo;
import ru.pelraro.mailbox.content.MailItemTransactionCategory;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MetaThread;
import ru.pelraro.mailbox.content.SyncActionType;
import ru.pelraro.mailbox.content.cache.DoubledObjectCache;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

public class ChangeMailCategoryAndSyncCommand extends CommandGroup {

    /**
     * Cache taken from the data manager's original cache. It is only used to lock and unlock
     * notifications around execution.
     */
    private DoubledObjectCache cache;
    private MailboxContext mailboxContext;
    private String messageId;
    private long folderId;
    private boolean categoryFlag;
    private Context context;
    private MailMessage message;

    public ChangeMailCategoryAndSyncCommand(Context context, MailboxContext mailboxContext, String messageId, long folderId, boolean categoryFlag) {
        this.context = context;
        this.mailboxContext = mailboxContext;
        this.messageId = messageId;
        this.folderId = folderId;
        this.categoryFlag = categoryFlag;
        CommonDataManager dataManager = CommonDataManager.from(this.context);
        cache = dataManager.getOriginalCache();
        // The group's result starts as NOT_EXECUTED.
        setResult(new CommandStatus.NOT_EXECUTED<>());
        addCommand(new SelectMessageCommand(this.context, new CommandParams<>(this.messageId, this.mailboxContext.getProfile().getLogin())));
    }

    /**
     * Holds back cache notifications while the commands run.
     */
    @Override
    @Nullable
    protected Object onExecute(CommandExecutors executorFactory) {
        try {
            cache.lockNotification();
            // The finally block unlocks notifications even if a child command throws, so the cache
            // is never left locked.
            return super.onExecute(executorFactory);
        } finally {
            cache.unLockNotification();
        }
    }

    @Override
    @CheckForNull
    @Nullable
    protected <R> R onExecuteCommand(Command<?, R> command, CommandExecutors executor) {
        R r = super.onExecuteCommand(command, executor);
        // If the message is not found, nothing else is queued and the group stops after this
        // select.
        if (command instanceof SelectMessageCommand && r != null) {
            AsyncDbHandler.CommonResponse<MailMessage, ?> response = (AsyncDbHandler.CommonResponse<MailMessage, ?>) r;
            if (response.getCount() > 0) {
                message = response.getItem();
                addCommand(createChangeCategoryCommand());
                // Returns early so that the later branches are not checked for the select command.
                return r;
            }
        }
        if (command instanceof ChangeMailCategoryCommand && r != null) {
            // When the message is already in the target folder, no move is needed, and the chain
            // goes straight to the meta thread lookup.
            if (message == null || message.getFolderId() == folderId) {
                addCommand(createMetaThreadCommand());
            } else {
                MoveMailsCommand moveMessagesCommand = new MoveMailsCommand(context, mailboxContext, folderId, 4, new String[] {messageId});
                addCommand(moveMessagesCommand);
            }

        } else if (command instanceof MoveMailsCommand && r instanceof CommandStatus.OK<?>) {
            addCommand(createMetaThreadCommand());
        } else if (command instanceof SelectMetaThreadCommand && r != null) {
            AsyncDbHandler.CommonResponse<MetaThread, ?> response = (AsyncDbHandler.CommonResponse<MetaThread, ?>) r;
            if (response.getCount() > 0) {
                MetaThread metaThread = response.getItem();
                // Records the requested category flag next to the meta thread's current category,
                // keyed by message id and login. The third argument is passed as null.
                ChangeMailCategorySyncInfo syncInfo = new ChangeMailCategorySyncInfo(
                        categoryFlag,
                        metaThread.getCategory(),
                        null,
                        messageId,
                        mailboxContext.getProfile().getLogin());
                InsertChangeCategorySyncInfoCommand syncInfoCommand = new InsertChangeCategorySyncInfoCommand(context, syncInfo);
                addCommand(syncInfoCommand);
                return r;
            }

        } else if (command instanceof InsertChangeCategorySyncInfoCommand && r != null) {
            AsyncDbHandler.CommonResponse<ChangeMailCategorySyncInfo, ?> response = (AsyncDbHandler.CommonResponse<ChangeMailCategorySyncInfo, ?>) r;
            if (response.getCount() > 0) {
                InsertSyncActionToDb insertSyncActionToDb = new InsertSyncActionToDb(context,
                        new InsertSyncActionToDb.Params(SyncActionType.CHANGE_MAIL_META_THREAD, response.getItem().getId().intValue(), mailboxContext.getProfile().getLogin()));
                addCommand(insertSyncActionToDb);
                return r;
            }
        } else if (command instanceof InsertSyncActionToDb && r != null) {
            // Builds the account from the profile login with the same account type string used
            // elsewhere in this package. It then asks for a sync of the mailbox content authority
            // with empty extras.
            Account account = new Account(mailboxContext.getProfile().getLogin(), "com.my.mail");
            SyncAccountCommand syncCommand = new SyncAccountCommand(context,
                    new SyncAccountCommand.PeriodicSyncParams(account, "com.my.mailbox.content", new Bundle()));
            addCommand(syncCommand);
        }
        return r;
    }

    @NonNull
    private SelectMetaThreadCommand createMetaThreadCommand() {
        return new SelectMetaThreadCommand(context, folderId);
    }

    @NonNull
    private ChangeMailCategoryCommand createChangeCategoryCommand() {
        // The category is always reset to NO_CATEGORIES. The categoryFlag field only goes into the
        // sync info.
        return new ChangeMailCategoryCommand(context, new ChangeMailCategoryCommand.Params(MailItemTransactionCategory.NO_CATEGORIES, messageId));
    }
}
