/*
 * Loads the thread list of one folder. The folder is loaded from the database, thread pages are
 * requested from the mailbox transport and merged with MergeThreads, and the folder list is merged
 * with MergeFolders. After each threads merge the account's folders are reloaded and passed to
 * onFoldersUpdated. Paging continues while a page comes back full, and the folder's threads
 * last-modified value serves as the sync stamp.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.cmd.database.DeleteObsoleteThreads;
import ru.pelraro.mailbox.cmd.database.LoadEntity;
import ru.pelraro.mailbox.cmd.database.LoadFolder;
import ru.pelraro.mailbox.cmd.database.LoadFolders;
import ru.pelraro.mailbox.cmd.database.MergeChunkToDb;
import ru.pelraro.mailbox.cmd.database.MergeFolders;
import ru.pelraro.mailbox.cmd.database.MergeThreads;
import ru.pelraro.mailbox.cmd.server.CommandParams;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailThread;

public class FolderThreadsLoadCommand extends BaseThreadCommand<MailThread> {

    @Override
    Command createMergeMessages(List list, int offset) {
        return createMergeThreadsChunk(list, offset);
    }

    @Override
    Command createDeleteCommand() {
        return createDeleteThreadsCommand();
    }

    public FolderThreadsLoadCommand(Context context, LoadMailsParams<Long> params) {
        super(context, params);
    }

    public FolderThreadsLoadCommand(Context context, LoadMailsParams<Long> params, RequestInitiator initiator) {
        super(context, params, initiator);
    }

    @Override
    boolean shouldContinue(List<MailThread> list, MailBoxFolder container, int offset) {
        // Continues only while the page is full: with limit 60, a page of 60 threads continues and
        // a page of 59 stops.
        return list.size() >= getParams().getLimit();
    }

    @Override
    long getServerTimestamp() {
        // Returns the folder's threads count, not a time value.
        return getThreadsCount(getContainer());
    }

    int getThreadsCount(MailBoxFolder folder) {
        return folder.getThreadsCount();
    }

    @Override
    protected List<Command> createChildCommands(Collection<Long> ids, Collection<String> threadIds) {
        List<Command> commands = new ArrayList<>();
        for (String threadId : threadIds) {
            // Each child loads its first 60 items, thread children before folder children.
            LoadMailsParams params = new LoadMailsParams<>(getMailboxContext(), threadId, 0, 60);
            commands.add(new ThreadLoadCommand(mContext, params));
        }
        for (Long id : ids) {
            LoadMailsParams params = new LoadMailsParams<>(getMailboxContext(), id, 0, 60);
            // A folder whose params equal this command's own is skipped, so the command does not
            // queue itself.
            if (!getParams().equals(params)) {
                commands.add(new FolderThreadsLoadCommand(mContext, params));
            }
        }
        return commands;
    }

    @Override
    @Nullable
    @CheckForNull
    protected <T> T onExecuteCommand(Command<?, T> command, CommandExecutors executors) {
        T response = super.onExecuteCommand(command, executors);
        // Each threads merge result queues one LoadFolders for the account, and its successful
        // list then reaches onFoldersUpdated.
        if (isMergeThreadsResult(command, response)) {
            addCommand(new LoadFolders(getContext(), getParams().getAccount()));
        } else if (command instanceof LoadFolders && DatabaseCommand.statusOK(response)) {
            //noinspection unchecked
            onFoldersUpdated(((AsyncDbHandler.CommonResponse) response).getList());
        }
        return response;
    }

    @Override
    protected String getLastMessageKey(MailThread item) {
        // Passes 0 as the folder id, unlike createDeleteThreadsCommand, which passes the
        // container's id.
        return item.getLastMessageId(0);
    }

    @Override
    LoadEntity<Long, MailBoxFolder> createLoadEntity(CommandParams<Long> params) {
        return new LoadFolder(mContext, params);
    }

    @Override
    Command<?, ?> createLoadCommand(LoadMailsParams<Long> params, RequestInitiator initiator) {
        return getMailboxContext().getTransport().createLoadThreadsRequestCommand(mContext, params, initiator);
    }

    MergeChunkToDb<? extends MergeChunkToDb.Params<MailThread>, MailThread, Integer> createMergeThreadsChunk(List<MailThread> threads, int offset) {
        return new MergeThreads(mContext, new MergeThreads.Params(threads, getParams(), offset));
    }

    @Override
    MergeChunkToDb<? extends MergeChunkToDb.Params<MailBoxFolder>, ?, Integer> createMergeChunk(List<MailBoxFolder> folders) {
        return new MergeFolders(mContext, new MergeChunkToDb.Params<>(folders, getParams().getAccount()));
    }

    @Override
    Command<?, ?> createUpdateCommand(List<MailBoxFolder> folders) {
        // Always throws; the base class reaches it through createCheckCommand when a response is
        // counters-only.
        throw new UnsupportedOperationException();
    }


    DatabaseCommand<?, MailThread, Integer> createDeleteThreadsCommand() {
        // The last item of the loaded page marks the boundary; an empty page makes get(-1) throw
        // IndexOutOfBoundsException.
        MailThread lastThread = getItems().get(getItems().size() - 1);
        return new DeleteObsoleteThreads(mContext, new DeleteObsoleteThreads.Params(getParams(), lastThread.getLastMessageId(getParams().getContainerId())));
    }

    @Override
    protected void setLastModified(MailBoxFolder container, long lastModified) {
        // Besides the parent's update, the stamp is kept as the folder's threads last-modified
        // value, which getLastModified reads back.
        super.setLastModified(container, lastModified);
        container.setThreadsLastModified(lastModified);
    }

    @Override
    protected long getLastModified(MailBoxFolder container) {
        return container.getThreadsLastModified();
    }

    @Override
    protected void onItemsLoaded(List<MailThread> items) {
        super.onItemsLoaded(items);
        // Nothing is stored for an empty page.
        if(items.size() > 0) {
            MailBoxFolder folder = getContainer();
            // Takes the first item, unlike the message loaders, which keep the least id.
            String lastItemId = items.get(0).getLastMessageId(folder.getId());

            folder.setServerLastMessageId(lastItemId);
        }
    }
}
