/*
 * Runs a folder move and then records it for server sync as a chain of sub-commands queued one
 * after another. The constructor queues only the move. onExecuteCommand looks at each finished
 * sub-command and queues the next step: one move-info insert per moved folder, a pending sync
 * action for each inserted record, an undo-status update for each action, and finally an account
 * sync. The resultCollector is shared by these steps and gathers responses from the move and the
 * updates. The group's status becomes OK only after the account sync step, carrying the collected
 * folders.
 */
package ru.pelraro.mailbox.cmd.database.folders.sync.move;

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
import ru.pelraro.mailbox.cmd.database.UpdateUndoStatusPendingSyncCommand;
import ru.pelraro.mailbox.cmd.database.folders.FolderHelper;
import ru.pelraro.mailbox.cmd.database.folders.FolderInfo;
import ru.pelraro.mailbox.cmd.database.folders.move.FolderMoveParams;
import ru.pelraro.mailbox.cmd.database.folders.move.MoveFoldersCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.SyncAccountCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ChangeFolderMoveSyncInfo;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.PendingSyncAction;
import ru.pelraro.mailbox.content.SyncActionType;

/**
 * This command is used in Sync move between folders functionality.
 */
public class ChangeFolderMoveSyncCommand extends CommandGroup {

    private final Context context;
    private final MailboxContext mailboxContext;
    /**
     * Gathers responses from the move and from every undo-status update; its folders become the
     * final result.
     */
    private final FolderHelper resultCollector;
    private final List<FolderInfo> moveItems;
    private final long timestamp;

    public ChangeFolderMoveSyncCommand(Context context, MailboxContext mailboxContext, FolderMoveParams params) {
        this.context = context;
        moveItems = params.getEntries();
        this.mailboxContext = mailboxContext;
        // The destination folder id, shared by every record this command inserts.
        timestamp = params.getFolderId();
        resultCollector = new FolderHelper(context);
        // Stays NOT_EXECUTED unless the account sync step is reached.
        setResult(new CommandStatus.NOT_EXECUTED<Void>());
        addCommand(new MoveFoldersCommand(this.context, mailboxContext, params));
    }

    @Override
    @CheckForNull
    @Nullable
    protected <R> R onExecuteCommand(Command<?, R> command, CommandExecutors commandExecutors) {
        R result = super.onExecuteCommand(command, commandExecutors);
        // Any other result from the move queues nothing, so no records and no sync follow.
        if (command instanceof MoveFoldersCommand && result instanceof AsyncDbHandler.CommonResponse) {
            AsyncDbHandler.CommonResponse<?, ?> response = (AsyncDbHandler.CommonResponse<?, ?>) result;
            resultCollector.applyResponse(response);
            for (int i = 0 ; i < moveItems.size() ; i++){
                // One record per moved folder, pairing the login, the folder's id, the destination
                // id and the folder's last update time; moving two folders queues two inserts.
                ChangeFolderMoveSyncInfo moveSyncInfo = new ChangeFolderMoveSyncInfo(mailboxContext.getProfile().getLogin(),
                        moveItems.get(i).getFolderId(),
                        timestamp,
                        moveItems.get(i).getLastUpdateTime());
                addCommand(new InsertChangeFolderMoveSyncInfoCommand(context, moveSyncInfo));
            }
        } else if (command instanceof InsertChangeFolderMoveSyncInfoCommand && result != null) {
            AsyncDbHandler.CommonResponse<ChangeFolderMoveSyncInfo, ?> response = (AsyncDbHandler.CommonResponse<ChangeFolderMoveSyncInfo, ?>) result;
            // The item is the object handed to the insert, so its id is whatever the insert left
            // on it.
            ChangeFolderMoveSyncInfo changeFolderMoveSyncInfo = response.getItem();
            addCommand(new InsertSyncActionToDb(context,
                            new InsertSyncActionToDb.Params(SyncActionType.CHANGE_MAIL_FOLDER_MOVE,
                                    changeFolderMoveSyncInfo.getId().intValue(),
                                    mailboxContext.getProfile().getLogin(),
                                    true)
                    )
            );
        } else if (command instanceof InsertSyncActionToDb && result != null) {
            AsyncDbHandler.CommonResponse<PendingSyncAction, ?> response = (AsyncDbHandler.CommonResponse<PendingSyncAction, ?>) result;
            addCommand(new UpdateUndoStatusPendingSyncCommand(context, response.getItem()));
        } else if (command instanceof UpdateUndoStatusPendingSyncCommand && result != null) {
            AsyncDbHandler.CommonResponse<?, ?> response = (AsyncDbHandler.CommonResponse<?, ?>) result;
            resultCollector.applyResponse(response);
            // The account sync is queued only once no other commands remain queued.
            if (!hasMoreCommands()) {
                Account myAccount = new Account(mailboxContext.getProfile().getLogin(), "com.my.mail");
                addCommand(new SyncAccountCommand(context,
                        new SyncAccountCommand.PeriodicSyncParams(myAccount, "com.my.mailbox.content", new Bundle())));
            }
        } else if (command instanceof SyncAccountCommand) {
            // Whatever the sync returned, the status becomes OK with the collected folders, and
            // that status is also what this step returns.
            result = (R) new CommandStatus.OK<>(resultCollector.getFolders());
            setResult((CommandStatus<R>) result);
        }
        return result;
    }
}
