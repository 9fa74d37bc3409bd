/*
 * Runs a folder move as a command group. MoveFoldersThreadsCommand runs first with the params'
 * entries and target folder; only if it did not fail is UpdateFolderMoveDbCmd queued with the same
 * params. FolderHelper collects the folders from both responses. The group's final result is a
 * CommonResponse holding those folders, or one carrying only the error when the first step fails.
 * Cache notifications stay locked for the whole run.
 */
package ru.pelraro.mailbox.cmd.database.folders.move;

import android.content.Context;
import android.support.annotation.Nullable;

import java.util.List;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.mailbox.cmd.CommandGroup;
import ru.pelraro.mailbox.cmd.database.folders.FolderHelper;
import ru.pelraro.mailbox.content.AsyncDbHandler.CommonResponse;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.cache.DoubledObjectCache;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

public class MoveFoldersCommand extends CommandGroup {

    private final FolderHelper resultCollector;
    private final Context context;
    private final FolderMoveParams params;
    private final DoubledObjectCache cache;

    public MoveFoldersCommand(Context context, MailboxContext mailboxContext, FolderMoveParams params) {
        resultCollector = new FolderHelper(context);

        this.context = context;
        this.params = params;
        this.cache = CommonDataManager.from(this.context).getOriginalCache();

        addCommand(new MoveFoldersThreadsCommand(context, mailboxContext, params.getEntries(), params.getFolderId()));
    }

    @Nullable
    @Override
    protected Object onExecute(CommandExecutors executors) {
        try {
            // Notifications from the original cache stay locked while the child commands run and
            // are unlocked in finally, even when a command throws.
            cache.lockNotification();
            return super.onExecute(executors);
        } finally {
            cache.unLockNotification();
        }
    }

    @SuppressWarnings("unchecked")
    @Nullable
    @Override
    protected <R> R onExecuteCommand(Command<?, R> command, CommandExecutors executor) {
        R result = super.onExecuteCommand(command, executor);
        if (command instanceof MoveFoldersThreadsCommand) {
            CommonResponse<List<MailBoxFolder>, Void> foldersResult = (CommonResponse<List<MailBoxFolder>, Void>) result;
            // A failure drops the pending commands, so the database update never runs, and
            // replaces the group result with a response carrying only the error.
            if (foldersResult != null && foldersResult.isFailed()) {
                removeAllCommands();
                CommonResponse<List<MailBoxFolder>, Object> commonResponse = new CommonResponse(foldersResult.getError());
                setResult((R)commonResponse);
                result = (R)commonResponse;
            } else {
                // A null result also takes this branch, so the collector is given null and the
                // database update is still queued.
                resultCollector.applyResponse(foldersResult);
                addCommand(new UpdateFolderMoveDbCmd(context, params));
            }
        } else if (command instanceof UpdateFolderMoveDbCmd) {
            CommonResponse<MailBoxFolder, Integer> moveDbResult = (CommonResponse<MailBoxFolder, Integer>) result;
            resultCollector.applyResponse(moveDbResult);
            // The final result holds every folder gathered from both steps rather than the
            // database update's row count.
            CommonResponse<Object, Integer> commonResponse = (CommonResponse<Object, Integer>) new CommonResponse(resultCollector.getFolders());
            setResult((R)commonResponse);
            result = (R)commonResponse;
        }
        return result;
    }

}
