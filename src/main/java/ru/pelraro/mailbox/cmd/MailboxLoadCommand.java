/*
 * Loads one folder's mixed list of messages and threads through the transport's smart load
 * command. The response is split by folder, and this folder's messages, threads and meta threads
 * are kept in fields. One MergeGroupCommand merges them together, and its updated folders then go
 * to onFoldersUpdated. Paging counts messages, with each thread weighing its message count in this
 * folder, against the folder's messages count. After a first page, the folder's server last
 * message id moves to the least id loaded, but never above the one stored when the folder was
 * found.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.DeleteObsoleteMessages;
import ru.pelraro.mailbox.cmd.database.DeleteObsoleteThreads;
import ru.pelraro.mailbox.cmd.database.LoadEntity;
import ru.pelraro.mailbox.cmd.database.LoadFolder;
import ru.pelraro.mailbox.cmd.database.MergeChunkToDb;
import ru.pelraro.mailbox.cmd.database.MergeFolders;
import ru.pelraro.mailbox.cmd.database.UpdateFoldersCountersCommand;
import ru.pelraro.mailbox.cmd.server.BatchSmartStatusCommand;
import ru.pelraro.mailbox.cmd.server.CommandParams;
import ru.pelraro.mailbox.cmd.server.ItemsResponse;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailListItem;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MetaThread;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

public class MailboxLoadCommand extends BaseMailboxCommand<MailListItem<String>> {
    /**
     * Result of updating the threads option locally; it is passed on to MergeGroupCommand.
     */
    private boolean hasMoreChanges;
    /**
     * Read from the folder when it is found, before any page changes it.
     */
    private String storedLastMessageId;

    /**
     * Empty until a response carries data for this folder; a response without such data leaves the
     * previous lists in place.
     */
    private List<MailMessage> messages = Collections.emptyList();
    private List<MailThread> threads = Collections.emptyList();
    private List<MetaThread> metaThreads = Collections.emptyList();

    /**
     * Passed on to MergeGroupCommand.
     */
    private final boolean useCache;

    public MailboxLoadCommand(Context context, LoadMailsParams<Long> params, RequestInitiator initiator, boolean useCache) {
        super(context, params, initiator);
        this.useCache = useCache;
    }

    public MailboxLoadCommand(Context context, LoadMailsParams<Long> params) {
        this(context, params, RequestInitiator.STANDARD, false);
    }

    int getFolderMessagesCount(MailBoxFolder folder) {
        return folder.getMessagesCount();
    }

    @Override
    LoadEntity<Long, MailBoxFolder> createLoadEntity(CommandParams<Long> params) {
        return new LoadFolder(getContext(), params);
    }

    @Override
    Command<?, ?> createUpdateCommand(List<MailBoxFolder> data) {
        return new UpdateFoldersCountersCommand(getContext(), new UpdateFoldersCountersCommand.Params(data));
    }

    @Override
    MergeChunkToDb<? extends MergeChunkToDb.Params<MailBoxFolder>, ?, Integer> createMergeChunk(List<MailBoxFolder> data) {
        MergeChunkToDb.Params mergeParams = new MergeChunkToDb.Params<>(data, getParams().getAccount());
        return new MergeFolders(getContext(), mergeParams);
    }

    @Override
    Command<?, ?> createDeleteCommand() {
        // Deletion is bounded by the last message and the last thread among the loaded items; when
        // a kind is absent, its delete is not added.
        return new ObsoleteCleaner(findOfType(getItems(), MailMessage.class), findOfType(getItems(), MailThread.class), getParams(), getContext());
    }

    private <T> T findOfType(List<?> items, Class<T> type) {
        // Scans the whole list, so the last matching item wins; the result is null when nothing
        // matches.
        T result = null;
        for (Object item : items) {
            Class<?> itemType = item.getClass();
            if (type.isAssignableFrom(itemType)) {
                //noinspection unchecked
                result = (T) item;
            }
        }
        return result;
    }

    @Override
    protected long getLastModified(MailBoxFolder folder) {
        return folder.getServerLastModified();
    }

    @Override
    protected List<Command> createChildCommands(Collection<Long> ids, Collection<String> threadIds) {
        List<Command> commands = new ArrayList<>();
        for (Long id : ids) {
            // Folder children come first, each loading its first 60 items, and the one matching
            // this command's params is skipped.
            LoadMailsParams params = new LoadMailsParams<>(getMailboxContext(), id, 0, 60);
            if (!getParams().equals(params)) {
                commands.add(new MailboxLoadCommand(mContext, params));
            }
        }
        for (String threadId : threadIds) {
            LoadMailsParams params = new LoadMailsParams<>(getMailboxContext(), threadId, 0, 60);
            commands.add(new ThreadLoadCommand(mContext, params));
        }
        return commands;
    }

    @Override
    boolean shouldContinue(List<MailListItem<String>> list, MailBoxFolder container, int offset) {
        // For example, 3 messages plus a thread with 4 messages here count 7; with a folder count
        // of 10, loading continues.
        return countMessages() < getFolderMessagesCount(container);
    }

    private int countMessages() {
        int count = 0;
        for (MailListItem<String> item : getItems()) {
            if (item instanceof MailMessage) {
                count++;
            } else if (item instanceof MailThread) {
                MailThread thread = (MailThread) item;
                // The thread's representation for this folder supplies its message count.
                count += thread.getRepresentationByFolder(getContainer().getId()).getMessagesCount();
            }
        }
        return count;
    }

    @Override
    long getServerTimestamp() {
        // Returns the folder's messages count, not a time value.
        return getFolderMessagesCount(getContainer());
    }

    @Override
    Command<?, ?> createLoadCommand(LoadMailsParams<Long> params, RequestInitiator initiator) {
        return getMailboxContext().getTransport().createSmartLoadCommand(getContext(), params, initiator);
    }

    @Override
    Command<?, ?> createMergeMessages(List<MailListItem<String>> items, int offset) {
        // Built from the fields filled in onItemsReceived rather than from the items argument.
        return new MergeGroupCommand(messages, threads, metaThreads, getParams(), offset, useCache, getMailboxContext(), getContext(), hasMoreChanges);
    }

    @Override
    void onItemsReceived(ItemsResponse<MailListItem<String>, MailBoxFolder> data) {
//        noinspection unchecked
        BatchSmartStatusCommand.Result.ResultData resultData = ((BatchSmartStatusCommand.Result) data).getResultsByFolder().get(getParams().getContainerId());
        if (resultData != null) {
            messages = new ArrayList<>(resultData.getMessages());
            threads = new ArrayList<>(resultData.getThreads());
            metaThreads = new ArrayList<>(resultData.getMetaThreads());
            // The returned flag becomes hasMoreChanges for the next merge.
            hasMoreChanges = updateThreadsOption(resultData.isThreadsEnabled());
        }
        // The fields are set first, so the parent's processing, which queues the merges, sees this
        // response's lists.
        super.onItemsReceived(data);
    }

    private boolean updateThreadsOption(boolean threadsOn) {
        String account = getParams().getAccount();
        return CommonDataManager.from(getContext()).updateThreadsOptionLocally(account, threadsOn, null);
    }

    @Override
    @Nullable
    protected  <V> V onExecuteCommand(Command<?, V> command, CommandExecutors executors) {
        V result = super.onExecuteCommand(command, executors);
        // Runs after the parent's handling for every MergeGroupCommand, whatever its result.
        if (command instanceof MergeGroupCommand) {
            onFoldersUpdated(((MergeGroupCommand) command).getFolders());
        }
        return result;
    }

    @Override
    int getEffectiveOffset() {
        // Kept within 0 to count - 1: a base offset of 120 with 100 messages gives 99, and an
        // empty folder gives max(-1, 0) = 0.
        return Math.max(Math.min(super.getEffectiveOffset(), getFolderMessagesCount(getContainer()) - 1), 0);
    }

    @Override
    protected void onContainerFound(MailBoxFolder container) {
        // Captured before onItemsLoaded overwrites the folder's value.
        storedLastMessageId = container.getServerLastMessageId();
    }

    @Override
    protected void onItemsLoaded(List<MailListItem<String>> items) {
        super.onItemsLoaded(items);
        // An empty page stores nothing.
        if(!items.isEmpty()) {
            // The ids are compared as strings; the least one, the page's last message in the
            // folder's newest-first list, is stored: the message cache shows the list up to it.
            String lastLoadedMessageId = "";

            // Comparison is by String, so "99" counts as greater than "100". For ids "105", "103"
            // and "104" the loop keeps "103", and items of other types leave an empty id, which is
            // skipped.
            for(MailListItem<String> item : items) {
                String id = "";
                if(item instanceof MailMessage) {
                    id = ((MailMessage) item).getMailMessageId();
                } else if(item instanceof MailThread) {
                    MailThread thread = (MailThread) item;
                    id = thread.getLastMessageId(getContainer().getId());
                }
                // keep the least id
                if(!id.isEmpty() && (lastLoadedMessageId.isEmpty() || lastLoadedMessageId.compareTo(id) > 0)) {
                    lastLoadedMessageId = id;
                }
            }

            // A refresh does not move the stored id above rows already loaded: the lesser is kept.
            // None stored (as a page past the first leaves it) cuts nothing, so it is kept too.
            if (storedLastMessageId == null || storedLastMessageId.compareTo(lastLoadedMessageId) < 0) {
                // With "103" loaded, a stored "101" reaches here and is kept, while a stored "110"
                // does not, leaving "103".
                lastLoadedMessageId = storedLastMessageId;
            }
            getContainer().setServerLastMessageId(lastLoadedMessageId);
        }
    }

    /**
     * Queues at most two deletes, one for messages and one for threads, each bounded by the item
     * passed in.
     */
    private static class ObsoleteCleaner extends CommandGroup {

        ObsoleteCleaner(MailMessage message, MailThread thread, LoadMailsParams<Long> params, Context context) {
            if (message != null) {
                deleteMessages(context, message, params);
            }
            if (thread != null) {
                deleteThreads(context, thread, params);
            }
        }

        private void deleteMessages(Context context, MailMessage message, LoadMailsParams<Long> params) {
            // Keyed by the message's id, with the "mFolder" name passed as is.
            addCommand(new DeleteObsoleteMessages(context, new DeleteObsoleteMessages.Params<>(params, message.getId(), "mFolder")));
        }

        private void deleteThreads(Context context, MailThread thread, LoadMailsParams<Long> params) {
            // Keyed by the thread's last message id in the requested folder.
            addCommand(new DeleteObsoleteThreads(context, new DeleteObsoleteThreads.Params(params, thread.getLastMessageId(params.getContainerId()))));
        }
    }
}
