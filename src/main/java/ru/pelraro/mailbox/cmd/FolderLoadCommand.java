/*
 * Loads a folder like MailboxLoadCommand with caching off, but merges folders through a
 * FolderMergeHandler. That handler also sees the result of each executed child command after the
 * parent has processed it.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.List;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.MergeChunkToDb;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.MailBoxFolder;

public class FolderLoadCommand extends MailboxLoadCommand {
    private final FolderMergeHandler<?> folderMerger;

    public FolderLoadCommand(Context context, LoadMailsParams<Long> params, RequestInitiator initiator) {
        super(context, params, initiator, false);
        // Built after the super constructor returns; it is first used when merge commands are
        // created and results arrive.
        folderMerger = new FolderMergeHandler<>(context, params.getAccount(), this);
    }

    @Override
    MergeChunkToDb<? extends MergeChunkToDb.Params<MailBoxFolder>, ?, Integer> createMergeChunk(List<MailBoxFolder> data) {
        return folderMerger.createFolderMergeCommand(data);
    }

    @Override
    @Nullable
    protected <T> T onExecuteCommand(Command<?, T> command, CommandExecutors executors) {
        T result = super.onExecuteCommand(command, executors);
        folderMerger.onCommandResult(command, result);
        return result;
    }
}
