/*
 * Marks folders in the local database and queues the change for the server. UpdateFolderMarkDbCmd
 * runs first. When it reports at least one changed row, one InsertChangeFolderMarkSyncInfoCommand
 * is added per entry. Each insert with a non-null response adds an InsertSyncActionToDb that links
 * the new record's id to the profile login. Once the last sync action finishes, a
 * SyncAccountCommand is added to start a sync. The group result starts as NOT_EXECUTED.
 */
package ru.pelraro.mailbox.cmd.database.folders.sync.mark;

import android.accounts.Account;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;

import java.util.List;

import javax.annotation.CheckForNull;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.mailbox.cmd.CommandGroup;
import ru.pelraro.mailbox.cmd.database.InsertSyncActionToDb;
import ru.pelraro.mailbox.cmd.database.folders.FolderInfo;
import ru.pelraro.mailbox.cmd.database.folders.mark.FolderMarkParams;
import ru.pelraro.mailbox.cmd.database.folders.mark.UpdateFolderMarkDbCmd;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.SyncAccountCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler.CommonResponse;
import ru.pelraro.mailbox.content.ChangeFolderMarkSyncInfo;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MarkSyncOperation;
import ru.pelraro.mailbox.content.SyncActionType;

public class FolderMarkSyncCommand extends CommandGroup {

    private final Context context;
    private final MarkSyncOperation operation;
    private final List<FolderInfo> entries;
    private final MailboxContext mailboxContext;

    public FolderMarkSyncCommand(Context context, MailboxContext mailboxContext, FolderMarkParams folderMarkparams) {
        this.context = context;
        this.entries = folderMarkparams.getEntries();
        this.mailboxContext = mailboxContext;
        // The mark operation from the params is converted once into the form stored in every sync
        // record.
        this.operation = MarkSyncOperation.fromMarkOperation(folderMarkparams.getMarkOperation());
        setResult(new CommandStatus.NOT_EXECUTED<>());

        addCommand(new UpdateFolderMarkDbCmd(this.context, folderMarkparams));
    }

    @SuppressWarnings("unchecked")
    @CheckForNull
    @Nullable
    @Override
    protected <R> R onExecuteCommand(Command<?, R> command, CommandExecutors executor) {
        R result = super.onExecuteCommand(command, executor);
        if (command instanceof UpdateFolderMarkDbCmd) {
            CommonResponse<?, ?> response = (CommonResponse<?, ?>) result;
            // A null response or zero changed rows means nothing is queued and no sync is started.
            boolean successful = response != null && response.getCount() > 0;
            if (successful) {
                for (int i = 0; i < entries.size(); i++) {
                    // Each record stores the login, the folder id, the operation and the entry's
                    // last update time; for example, three entries give three inserts and later
                    // three sync actions.
                    ChangeFolderMarkSyncInfo info =
                            new ChangeFolderMarkSyncInfo(mailboxContext.getProfile().getLogin(),
                                    entries.get(i).getFolderId(),
                                    operation,
                                    entries.get(i).getLastUpdateTime());
                    addCommand(new InsertChangeFolderMarkSyncInfoCommand(context, info));
                }
            }
        } else if (command instanceof InsertChangeFolderMarkSyncInfoCommand) {
            CommonResponse<ChangeFolderMarkSyncInfo, Integer> response =
                    (CommonResponse<ChangeFolderMarkSyncInfo, Integer>) result;
            // A null insert response queues no sync action for that entry.
            if (response != null) {
                ChangeFolderMarkSyncInfo changeEmailFlagsInfo = response.getItem();
                addCommand(new InsertSyncActionToDb(context,
                        new InsertSyncActionToDb.Params(SyncActionType.CHANGE_MAIL_FOLDER_MARK,
                                changeEmailFlagsInfo.getId(),
                                mailboxContext.getProfile().getLogin())));
            }
        } else if (command instanceof InsertSyncActionToDb) {
            CommonResponse<?, ?> response = (CommonResponse<?, ?>) result;
            if (response != null) {
                // Inserts are queued before any sync action, and each action is appended after
                // them, so this is true only after the last action; one sync follows all entries
                // instead of one per entry.
                if (!hasMoreCommands()) {
                    Account account = new Account(mailboxContext.getProfile().getLogin(), "com.my.mail");
                    addCommand(new SyncAccountCommand(context, new SyncAccountCommand.PeriodicSyncParams(account, "com.my.mailbox.content", new Bundle())));
                }
            }
        }
        return result;
    }
}
