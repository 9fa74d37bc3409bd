/*
 * Resets one message's categories to NO_CATEGORIES and records the change for sync. It runs as a
 * chain in which each step is added only after the previous one returns a usable result: look up
 * the message, optionally move it, change its category, store a sync-info record, store a
 * DROP_MAIL_CATEGORY sync action pointing at that record, then request an account sync. The group
 * result starts as NOT_EXECUTED and is not set again here.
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

public class MailCategoryChangeCommand extends CommandGroup {

    private Context context;
    private String messageId;
    private MailboxContext mailboxContext;
    /**
     * Only recorded in the sync-info entry; it does not change which commands run.
     */
    private Boolean enabled;
    private FolderFilter folderFilter;

    public MailCategoryChangeCommand(Context context, MailboxContext mailboxContext, String messageId, Boolean enabled) {
        this.context = context;
        this.messageId = messageId;
        this.mailboxContext = mailboxContext;
        this.enabled = enabled;
        folderFilter = new FolderFilterImpl(this.context);

        // This stays the group result if the chain stops early, for example when the message is
        // not found.
        setResult(new CommandStatus.NOT_EXECUTED<>());
        addCommand(new SelectMessageCommand(this.context, new CommandParams<>(this.messageId, mailboxContext.getProfile().getLogin())));
    }

    @Override
    @CheckForNull
    @Nullable
    protected <R> R onExecuteCommand(Command<?, R> command, CommandExecutors executors) {
        R result = super.onExecuteCommand(command, executors);

        // A null result or a count of 0 ends the chain with nothing changed.
        if (command instanceof SelectMessageCommand && result != null && ((AsyncDbHandler.CommonResponse) result).getCount() > 0) {
            MailMessage mailMessage = (MailMessage) ((AsyncDbHandler.CommonResponse) result).getItem();
            // A message whose folder passes folderFilter is moved first, and its category changes
            // only after the move succeeds. Other messages, or a null item, go straight to the
            // category change.
            if (mailMessage != null && folderFilter.accept(mailMessage.getFolderId())) {
                addCommand(new MoveMailsCommand(context, mailboxContext, 0L, 4, new String[]{messageId}));
            } else {
                addCommand(createCategoryCommand());
            }
        } else if (command instanceof MoveMailsCommand && result instanceof CommandStatus.OK) {
            addCommand(createCategoryCommand());
        } else if (command instanceof ChangeMailCategoryCommand && result!= null) {
            // Only a non-null result from the category change is required here; its content is not
            // inspected.
            ChangeMailCategorySyncInfo syncInfo = new ChangeMailCategorySyncInfo(
                    enabled, null, true, messageId, mailboxContext.getProfile().getLogin());
            addCommand(new InsertChangeCategorySyncInfoCommand(context, syncInfo));
        } else if (command instanceof InsertChangeCategorySyncInfoCommand && result != null && ((AsyncDbHandler.CommonResponse) result).getCount() > 0) {
            ChangeMailCategorySyncInfo syncInfo = (ChangeMailCategorySyncInfo) ((AsyncDbHandler.CommonResponse) result).getItem();
            // The stored sync-info id is narrowed to int with intValue, so ids beyond the int
            // range would be truncated.
            addCommand(new InsertSyncActionToDb(context, new InsertSyncActionToDb.Params(SyncActionType.DROP_MAIL_CATEGORY, syncInfo.getId().intValue(), mailboxContext.getProfile().getLogin())));
        } else if (command instanceof InsertSyncActionToDb && result != null) {
            // The last step requests a periodic sync of the account for this login, so the stored
            // action can be processed by a sync.
            Account account = new Account(mailboxContext.getProfile().getLogin(), "com.my.mail");
            addCommand(
                    new SyncAccountCommand(context, new SyncAccountCommand.PeriodicSyncParams(account, "com.my.mailbox.content", new Bundle())));
        }

        return result;
    }

    @NonNull
    private ChangeMailCategoryCommand createCategoryCommand() {
        return new ChangeMailCategoryCommand(context, new ChangeMailCategoryCommand.Params(MailItemTransactionCategory.NO_CATEGORIES, messageId));
    }
}
