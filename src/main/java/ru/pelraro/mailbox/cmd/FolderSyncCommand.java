/*
 * Makes sure the folder list is present in the local database. It first reads folders from the
 * database, and only when none are stored does it ask the server through the transport's
 * load-folders command. A successful server response that is not NOT_MODIFIED is then merged back
 * into the database. If the database already holds folders, no server request is made.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.LoadFolders;
import ru.pelraro.mailbox.cmd.database.MergeChunkToDb;
import ru.pelraro.mailbox.cmd.database.MergeFolders;
import ru.pelraro.mailbox.cmd.server.CommandRequestFactory;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;

public class FolderSyncCommand extends CommandRequestFactory {

    /**
     * The server request is recognised by identity, because the transport decides its concrete
     * class.
     */
    private Command<?, ?> folderCommand;

    public FolderSyncCommand(Context context, MailboxContext mailboxContext) {
        super(context, mailboxContext);
        addCommand(new LoadFolders(context, mailboxContext.getProfile().getLogin()));
    }

    @Nullable
    @CheckForNull
    @Override
    protected <T> T onExecuteCommand(Command<?, T> command, CommandExecutors executors) {
        T result = super.onExecuteCommand(command, executors);

        if (command instanceof LoadFolders) {
            // A null result and an empty list both count as no stored folders.
            if (result == null || isNullOrEmpty(((AsyncDbHandler.CommonResponse) (result)).getList())) {
                folderCommand = getMailboxContext().getTransport().createLoadFoldersCommand(mContext, getMailboxContext());
                addCommand(folderCommand);
            }
        } else if (command == folderCommand && CommandStatusHelper.statusOK(result) && !isNotModified(result)) {
            List<MailBoxFolder> folders = ((CommandStatus.OK<List<MailBoxFolder>>) result).getData();
            // The folders are copied into a new list before they are handed to the merge step.
            MergeChunkToDb.Params<MailBoxFolder> chunk = new MergeChunkToDb.Params<>(new ArrayList<>(folders), getMailboxContext().getProfile().getLogin());
            // The anonymous subclass returns true from isFolderList for this merge.
            addCommand(new MergeFolders(mContext, chunk) {
                @Override
                protected boolean isFolderList() {
                    return true;
                }
            });
        }

        return result;
    }

    private static <T> boolean isNullOrEmpty(List<T> list) {
        return list == null || list.size() == 0;
    }

    private boolean isNotModified(Object result) {
        return result instanceof CommandStatus.NOT_MODIFIED;
    }
}
