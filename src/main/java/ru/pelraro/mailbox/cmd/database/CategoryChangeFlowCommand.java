/*
 * Changes a message's transaction category as a chain of child commands. Each child is appended
 * only after the previous one reports back: look up the message, change its category, then either
 * refresh the message or go straight to writing a sync-info record. After that it queues a sync
 * action that points at that record, and finally requests an account sync. Each step reads the
 * previous child's result in onExecuteCommand. The step that found the message stores it in
 * currentMessage for the folder check that follows.
 */
package ru.pelraro.mailbox.cmd.database;

import android.accounts.Account;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import javax.annotation.CheckForNull;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.mailbox.cmd.CommandGroup;
import ru.pelraro.mailbox.cmd.UpdateMessagesCommand;
import ru.pelraro.mailbox.cmd.prefetch.SelectMessageCommand;
import ru.pelraro.mailbox.cmd.server.CommandParams;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.SyncAccountCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ChangeMailCategorySyncInfo;
import ru.pelraro.mailbox.content.MailItemTransactionCategory;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.SyncActionType;
import ru.pelraro.util.FolderFilter;
import ru.pelraro.util.FolderFilterImpl;

public class CategoryChangeFlowCommand extends CommandGroup {

    private FolderFilter folderChecker;
    private MailboxContext mailboxContext;
    private MailItemTransactionCategory category;
    private String messageId;
    private boolean newValue;
    private Context context;
    private MailMessage currentMessage;

    public CategoryChangeFlowCommand(Context context, MailboxContext mailboxContext, String messageId,
                                     MailItemTransactionCategory category, boolean newValue) {
        this.context = context;
        this.messageId = messageId;
        this.mailboxContext = mailboxContext;
        this.category = category;
        this.newValue = newValue;
        folderChecker = new FolderFilterImpl(this.context);
        // This is the group's result before any child has run.
        setResult(new CommandStatus.NOT_EXECUTED<>());
        // The group starts with only the message lookup. Every later command is appended by
        // onExecuteCommand.
        addCommand(new SelectMessageCommand(this.context, new CommandParams<>(messageId, mailboxContext.getProfile().getLogin())));
    }

    @CheckForNull
    @Nullable
    @Override
    protected <R> R onExecuteCommand(Command<?,R> command, CommandExecutors executors){
        // The child runs through CommandGroup, and its result then decides which command is
        // appended next. The chain ends as soon as a result matches no branch or fails a branch's
        // check.
        Object result = super.onExecuteCommand(command, executors);
        if (command instanceof SelectMessageCommand && result != null) {
            final AsyncDbHandler.CommonResponse response = (AsyncDbHandler.CommonResponse) result;
            // A lookup with zero rows appends nothing, so the flow stops without touching the
            // category.
            if (response.getCount() > 0) {
                currentMessage = (MailMessage) response.getItem();
                addCommand(createChangeCategoryCommand());
                return (R) result;
            }
        }
        if (command instanceof ChangeMailCategoryCommand && result != null) {
            // currentMessage is set only by a lookup that found a row. When it is null, or the
            // folder filter rejects its folder, the refresh is skipped and the sync record is
            // written directly.
            final boolean needChangeSync = currentMessage != null &&
                    folderChecker.accept(currentMessage.getFolderId());
            if (needChangeSync) {
                // Refreshes just this message id. The sync record is written afterwards only if
                // this command returns CommandStatus.OK.
                addCommand(new UpdateMessagesCommand(context, mailboxContext, 0L,
                        4, new String[]{messageId}));
            } else {
                addCommand(createInsertSyncInfoCommand());
            }
        } else if (command instanceof UpdateMessagesCommand && result instanceof CommandStatus.OK) {
            addCommand(createInsertSyncInfoCommand());
        } else if (command instanceof InsertChangeCategorySyncInfoCommand && result != null) {
            AsyncDbHandler.CommonResponse response = (AsyncDbHandler.CommonResponse) result;
            if (response.getCount() > 0) {
                ChangeMailCategorySyncInfo changeMailCategorySyncInfo = (ChangeMailCategorySyncInfo) response.getItem();
                // The id of the newly inserted sync-info row links the queued sync action to that
                // record.
                final InsertSyncActionToDb.Params args = new InsertSyncActionToDb.Params(SyncActionType.CHANGE_MAIL_TRANSACTION_CATEGORY, changeMailCategorySyncInfo.getId().intValue(), mailboxContext.getProfile().getLogin());
                final Command actionInsertCommand = new InsertSyncActionToDb(context, args);
                addCommand(actionInsertCommand);
                return (R) result;
            }

        } else if (command instanceof InsertSyncActionToDb && result != null) {
            // The account is built from the profile login. The sync is requested with empty extras
            // only after the sync action has been stored.
            Account account = new Account(mailboxContext.getProfile().getLogin(), "com.my.mail");
            final Bundle extras = new Bundle();
            final SyncAccountCommand.PeriodicSyncParams params = new SyncAccountCommand.PeriodicSyncParams(account, "com.my.mailbox.content", extras);
            addCommand(new SyncAccountCommand(context, params));
        }
        return (R) result;
    }

    @NonNull
    private InsertChangeCategorySyncInfoCommand createInsertSyncInfoCommand() {
        // Records the requested value and category name for messageId under the profile login.
        final ChangeMailCategorySyncInfo changeMailCategorySyncInfo = new ChangeMailCategorySyncInfo(newValue, category.toString(), null, messageId, mailboxContext.getProfile().getLogin());
        return new InsertChangeCategorySyncInfoCommand(context, changeMailCategorySyncInfo);
    }

    @NonNull
    private ChangeMailCategoryCommand createChangeCategoryCommand() {
        return new ChangeMailCategoryCommand(context, new ChangeMailCategoryCommand.Params(category, messageId));
    }
}
