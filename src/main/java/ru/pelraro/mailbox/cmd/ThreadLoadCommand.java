/*
 * Loads the messages of one thread, which serves as the container. The thread is loaded from the
 * database, message pages are requested with ThreadRequestCommand and merged with
 * MergeThreadMessages, and the thread data is merged with MergeThreads. Paging continues while the
 * next offset is below the thread's messages count. The thread's own last-modified value serves as
 * the sync stamp.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.cmd.database.DeleteObsoleteMessages;
import ru.pelraro.mailbox.cmd.database.LoadEntity;
import ru.pelraro.mailbox.cmd.database.LoadThread;
import ru.pelraro.mailbox.cmd.database.MergeChunkToDb;
import ru.pelraro.mailbox.cmd.database.MergeMailItems;
import ru.pelraro.mailbox.cmd.database.MergeThreadMessages;
import ru.pelraro.mailbox.cmd.database.MergeThreads;
import ru.pelraro.mailbox.cmd.server.CommandParams;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.cmd.server.ThreadRequestCommand;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

public class ThreadLoadCommand extends CheckNewItemsBase<MailMessage, String, MailThread> {

    @Override
    Command createMergeMessages(List items, int offset) {
        return createMergeThreadMessages(items, offset);
    }

    @Override
    Command createDeleteCommand() {
        return createDeleteMessagesCommand();
    }

    public ThreadLoadCommand(Context context, LoadMailsParams<String> params) {
        super(context, params);
    }

    public ThreadLoadCommand(Context context, LoadMailsParams<String> params, RequestInitiator initiator) {
        super(context, params, initiator);
    }

    @Override
    boolean shouldContinue(List<MailMessage> list, MailThread container, int offset) {
        // For example, with 45 messages a next offset of 20 continues and a next offset of 60
        // stops.
        return offset < getThreadMessagesCount(container);
    }

    @Override
    long getServerTimestamp() {
        // Returns the thread's message count, not a time value.
        return getThreadMessagesCount(getContainer());
    }

    int getThreadMessagesCount(MailThread container) {
        return container.getMessagesCount();
    }

    @Override
    protected List<Command> createChildCommands(Collection<Long> ids, Collection<String> threadIds) {
        List<Command> commands = new ArrayList<>();
        for (String threadId : threadIds) {
            // Thread children come first and the one matching this command's params is skipped;
            // each folder id then gets a FolderThreadsLoadCommand.
            LoadMailsParams params = new LoadMailsParams<>(getMailboxContext(), threadId, 0, 60);
            if (!getParams().equals(params)) {
                commands.add(new ThreadLoadCommand(mContext, params));
            }
        }
        for (Long id : ids) {
            LoadMailsParams params = new LoadMailsParams<>(getMailboxContext(), id, 0, 60);
            commands.add(new FolderThreadsLoadCommand(mContext, params));
        }
        return commands;
    }

    @Override
    LoadEntity<String, MailThread> createLoadEntity(CommandParams<String> params) {
        return new LoadThread(mContext, params);
    }

    @Override
    Command<?, ?> createLoadCommand(LoadMailsParams<String> params, RequestInitiator initiator) {
        // The page size comes from getPageLimit, the app-wide load limit, not from the params.
        return new ThreadRequestCommand(mContext, new ThreadRequestCommand.Params(params, getPageLimit(), initiator));
    }

    MergeChunkToDb<? extends MergeChunkToDb.Params<MailMessage>, MailMessage, Integer> createMergeThreadMessages(List<MailMessage> items, int offset) {
        return new MergeThreadMessages(mContext, new MergeMailItems.Params<>(items, getParams(), offset));
    }

    @Override
    MergeChunkToDb<? extends MergeChunkToDb.Params<MailThread>, ?, Integer> createMergeChunk(List<MailThread> items) {
        Collection<MailThreadRepresentation> representations = getContainer().getMailThreadRepresentations();
        // The folder id comes from the first representation in the collection's iteration order,
        // or is 0 when there are none.
        long folderId = representations.size() > 0 ? representations.toArray(new MailThreadRepresentation[representations.size()])[0].getFolderId() : 0L;
        // Merges getContainers() rather than the items argument.
        return new MergeThreads(mContext, new MergeThreads.Params(getContainers(), folderId, getParams().getAccount(), false, false));
    }

    @Override
    Command<?, ?> createUpdateCommand(List<MailThread> items) {
        // Always throws; the base class reaches it through createCheckCommand when a response is
        // counters-only.
        throw new UnsupportedOperationException();
    }

    DatabaseCommand<?, MailMessage, Integer> createDeleteMessagesCommand() {
        // The last loaded message bounds the delete; an empty page makes get(-1) throw
        // IndexOutOfBoundsException.
        MailMessage lastMessage = getItems().get(getItems().size() - 1);
        return new DeleteObsoleteMessages(mContext, new DeleteObsoleteMessages.Params<>(getParams(), lastMessage.getId(), "mail_thread_id"));
    }

    @Override
    protected void setLastModified(MailThread container, long lastModified) {
        // Stored on the thread only, with no parent call.
        container.setLastModified(lastModified);
    }

    @Override
    protected long getLastModified(MailThread container) {
        return container.getLastModified();
    }

    @Override
    int getEffectiveOffset() {
        // Kept within 0 to count - 1: a base offset of 80 with 45 messages gives 44.
        return Math.max(Math.min(super.getEffectiveOffset(), getThreadMessagesCount(getContainer()) - 1), 0);
    }
}
