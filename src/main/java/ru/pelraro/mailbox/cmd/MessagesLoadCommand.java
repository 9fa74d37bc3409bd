/*
 * Fills in the hooks of BaseThreadCommand for a plain message list. The account's transport builds
 * the server request, and MergeMessages stores each page at its offset. DeleteObsoleteMessages is
 * given the page's last message id with the folder column. Folders that come back with a page are
 * merged under the account, or get only their counters updated. Loading goes on while pages come
 * back full, and after each page the least message key is stored on the folder as its last server
 * message id.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.cmd.database.DeleteObsoleteMessages;
import ru.pelraro.mailbox.cmd.database.LoadEntity;
import ru.pelraro.mailbox.cmd.database.LoadFolder;
import ru.pelraro.mailbox.cmd.database.MergeChunkToDb;
import ru.pelraro.mailbox.cmd.database.MergeFolders;
import ru.pelraro.mailbox.cmd.database.MergeMailItems;
import ru.pelraro.mailbox.cmd.database.MergeMessages;
import ru.pelraro.mailbox.cmd.database.UpdateFoldersCountersCommand;
import ru.pelraro.mailbox.cmd.server.CommandParams;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;

/**
 * Loads one page of a folder's messages (the list without threads) and merges it into the
 * database.
 */
public class MessagesLoadCommand extends BaseThreadCommand<MailMessage> {

    public MessagesLoadCommand(Context context, LoadMailsParams<Long> params) {
        super(context, params);
    }

    public MessagesLoadCommand(Context context, LoadMailsParams<Long> params, RequestInitiator initiator) {
        super(context, params, initiator);
    }

    /**
     * Worked example with a limit of 60: offset 0 with 12 items passes true, because the whole
     * folder fits in one page. Offset 0 with 60 items passes false, and so does offset 60 with 12
     * items.
     */
    @Override
    Command createMergeMessages(List items, int offset) {
        // A short first page is the whole folder: the stored rows it lacks are gone from the server.
        return new MergeMessages(mContext, new MergeMailItems.Params<>(items, getParams(), offset, false,
                offset == 0 && items.size() < getParams().getLimit()));
    }

    @Override
    Command createDeleteCommand() {
        return createDeleteMessagesCommand();
    }

    DatabaseCommand<?, MailMessage, Integer> createDeleteMessagesCommand() {
        // Uses the last message; an empty item list throws here.
        MailMessage lastMessage = getItems().get(getItems().size() - 1);
        return new DeleteObsoleteMessages(mContext, new DeleteObsoleteMessages.Params<>(getParams(), lastMessage.getId(),
                MailMessage.COL_NAME_FOLDER));
    }

    /**
     * Worked example with a limit of 60: a page of 60 asks for the next page, while 59 ends the
     * loading. The container and offset are not looked at.
     */
    @Override
    boolean shouldContinue(List<MailMessage> list, MailBoxFolder container, int offset) {
        // A full page suggests more messages; a short page stops the loading.
        return list.size() >= getParams().getLimit();
    }

    @Override
    long getServerTimestamp() {
        return getContainer().getMessagesCount();
    }

    /**
     * For each folder id, a fresh load is built from that id with 0 and 60. A load whose params
     * equal this command's own params is skipped, so the page already being loaded is not queued
     * again.
     */
    @Override
    protected List<Command> createChildCommands(Collection<Long> ids, Collection<String> threadIds) {
        List<Command> commands = new ArrayList<>();
        for (Long id : ids) {
            LoadMailsParams params = new LoadMailsParams<>(getMailboxContext(), id, 0, 60);
            if (!getParams().equals(params)) {
                commands.add(new MessagesLoadCommand(mContext, params));
            }
        }
        return commands;
    }

    @Override
    protected String getLastMessageKey(MailMessage item) {
        return item.getId();
    }

    @Override
    LoadEntity<Long, MailBoxFolder> createLoadEntity(CommandParams<Long> params) {
        return new LoadFolder(mContext, params);
    }

    @Override
    Command<?, ?> createLoadCommand(LoadMailsParams<Long> params, RequestInitiator initiator) {
        return getMailboxContext().getTransport().createLoadMessagesRequestCommand(mContext, params, initiator);
    }

    /**
     * The merge is tied to the account of this command's params, so the folders are stored under
     * that account.
     */
    @Override
    MergeChunkToDb<? extends MergeChunkToDb.Params<MailBoxFolder>, ?, Integer> createMergeChunk(List<MailBoxFolder> folders) {
        return new MergeFolders(mContext, new MergeChunkToDb.Params<>(folders, getParams().getAccount()));
    }

    @Override
    Command<?, ?> createUpdateCommand(List<MailBoxFolder> folders) {
        // A message page brings the folder's counters only.
        return new UpdateFoldersCountersCommand(mContext, new UpdateFoldersCountersCommand.Params(folders));
    }

    @Override
    protected long getLastModified(MailBoxFolder container) {
        return container.getServerLastModified();
    }

    /**
     * The base class's handling of the page runs first. When no key is found, the folder's stored
     * last message id stays as it was.
     */
    @Override
    protected void onItemsLoaded(List<MailMessage> items) {
        super.onItemsLoaded(items);
        // The page's last (least) id: the message cache shows the folder's list up to it.
        String lastMessageId = findLeastMessageKey(items);
        if (lastMessageId != null) {
            getContainer().setServerLastMessageId(lastMessageId);
        }
    }
}
