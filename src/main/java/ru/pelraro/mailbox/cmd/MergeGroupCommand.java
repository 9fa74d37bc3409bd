/*
 * Queues, in its constructor, an ordered list of database commands that store one loaded page of
 * messages, threads and meta-threads for a folder. The optional clear comes first. Messages merge
 * only when threads are off for this login and folder, and threads always merge. Folders are
 * reloaded next, meta-threads merge only for the incoming folder, and a cleanup runs when threads
 * are on. Execution holds the original cache's notification lock for the whole run.
 * onExecuteCommand collects child results, may queue a folder update, and sets the combined merge
 * result as the group result.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.fragments.settings.ThreadPreferenceActivity;
import ru.pelraro.mailbox.cmd.database.CleanMessagesAfterMerge;
import ru.pelraro.mailbox.cmd.database.ClearMailItemsDbCommand;
import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.cmd.database.LoadFolders;
import ru.pelraro.mailbox.cmd.database.MergeMailItems;
import ru.pelraro.mailbox.cmd.database.MergeMessages;
import ru.pelraro.mailbox.cmd.database.MergeMetaThreads;
import ru.pelraro.mailbox.cmd.database.MergeThreads;
import ru.pelraro.mailbox.cmd.database.UpdateFolderLastMessageId;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MetaThread;
import ru.pelraro.mailbox.content.cache.DoubledObjectCache;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.utils.CollectionHelpers;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 *
 * Group command for merge group of mails into database by several steps
 *
 */
@LogConfig(logTag = "MergeGroupCommand")
public class MergeGroupCommand extends CommandGroup {

    private static final Log log = Log.getLog(MergeGroupCommand.class);

    /**
     * Empty until LoadFolders returns OK; getFolders returns this list.
     */
    private List<MailBoxFolder> folders = Collections.emptyList();
    private final LoadMailsParams<Long> params;
    private final MailboxContext mailboxContext;
    private final Context context;
    /**
     * Filled from a non-failed MergeMessages response; combined with threadsResult into the group
     * result.
     */
    private MergeMailItems.MergeResult mergeMailItemsResult;
    private MergeThreads.MergeResult threadsResult;
    /**
     * Fixed at construction; true only when threads are enabled for the profile's login and for
     * this folder, and it decides which results form the group result.
     */
    private final boolean threadsEnabled;

    MergeGroupCommand(List<MailMessage> messages, List<MailThread> threads, List<MetaThread> metaThreads,
                      LoadMailsParams<Long> params, int page, boolean isFullSync,
                      MailboxContext mailboxContext, Context context, boolean shouldClear) {
        this.params = params;
        this.mailboxContext = mailboxContext;
        this.context = context;

        if (shouldClear) {
            addCommand(new ClearMailItemsDbCommand(this.context, this.params.getAccount()));
        }

        // Total items on this page, compared with the params limit to decide whether the page is a
        // complete list.
        int count = messages.size() + threads.size() + metaThreads.size();

        long folderId = params.getContainerId();
        // Boundary ids: true looks at the first item of each list, false at the last; see
        // findLastMessageId.
        String lastAddedMessageId = findLastMessageId(messages, threads, metaThreads, folderId, true);
        String firstAddedMessageId = findLastMessageId(messages, threads, metaThreads, folderId, false);

        List<MailMessage> mergedMessages;
        // Without full sync, each thread also becomes a message for this folder, placed ahead of
        // the loaded messages; with full sync, only the loaded messages are merged.
        if (!isFullSync) {
            mergedMessages = buildMessagesFromThreads(threads, folderId);
        } else {
            mergedMessages = new ArrayList<>();
        }
        mergedMessages.addAll(messages);

        threadsEnabled = ThreadPreferenceActivity.isThreadsEnabled(context, mailboxContext.getProfile().getLogin())
                && MailBoxFolder.isThreadEnabled(folderId);

        if (!threadsEnabled) {
            addMergeMailItemsCommand(mergedMessages, page, count, !isFullSync,
                    lastAddedMessageId, firstAddedMessageId);
        }

        addMergeThreadsCommand(threads, page, count, lastAddedMessageId, firstAddedMessageId);
        addCommand(new LoadFolders(this.context, this.params.getAccount()));

        // These ids are recomputed without the meta-thread list, so only messages and threads set
        // the boundaries passed to the meta-thread merge.
        if (MailBoxFolder.isIncoming(folderId)) {
            addMergeMetaThreadsCommand(metaThreads,
                    findLastMessageId(messages, threads, null, folderId, true),
                    findLastMessageId(messages, threads, null, folderId, false),
                    page);
        }

        // With threads on, cleanup is queued last, after the folder reload and any meta-thread
        // merge.
        if (threadsEnabled) {
            addCommand(new CleanMessagesAfterMerge(context,
                    new CleanMessagesAfterMerge.MergeCleanupParams(this.params.getAccount(), folderId)));
        }
    }

    @Nullable
    @Override
    protected Object onExecute(CommandExecutors executors) {
        // Notifications stay locked while all child commands run and are unlocked in finally, even
        // if a command throws.
        final DoubledObjectCache originalCache = CommonDataManager.from(context).getOriginalCache();
        try {
            originalCache.lockNotification();
            return super.onExecute(executors);
        } finally {
            originalCache.unLockNotification();
        }
    }

    public List<MailBoxFolder> getFolders() {
        return folders;
    }

    @SuppressWarnings("unchecked")
    @Nullable
    @Override
    protected <R> R onExecuteCommand(Command<?, R> command, CommandExecutors base) {
        R result = super.onExecuteCommand(command, base);
        if (isMergeMessagesResult(command, result)) {
            mergeMailItemsResult = (MergeMailItems.MergeResult) ((AsyncDbHandler.CommonResponse<MergeMailItems.MergeResult, ?>) result).getObj();
            String addedMessageId = mergeMailItemsResult.getLastAddedMessageId();
            log.d("lastAddMessageId=" + addedMessageId);
            // A folder update is queued when the merge reports a new last id or asks for an update
            // itself; a null id with needsFolderUpdate still queues it.
            if (addedMessageId != null || mergeMailItemsResult.needsFolderUpdate()) {
                addCommand(
                        new UpdateFolderLastMessageId(context, new UpdateFolderLastMessageId.Params(mailboxContext, params.getContainerId(), addedMessageId, mergeMailItemsResult.needsFolderUpdate()))
                );
            }
        } else if (command instanceof LoadFolders && DatabaseCommand.statusOK(result)) {
            // The folder list is replaced only on an OK LoadFolders status.
            this.folders = ((AsyncDbHandler.CommonResponse<MailBoxFolder, ?>) result).getList();
        } else if (isMergeThreadsResult(command, result)) {
            threadsResult = (MergeThreads.MergeResult) ((AsyncDbHandler.CommonResponse<MergeThreads.MergeResult, ?>) result).getObj();
        }

        // Checked after every child command, so the group result is set as soon as the needed
        // results exist. With threads on, the thread result alone is used. Otherwise both results
        // are required; their hasChanges flags are ORed, and the last id, folder-update flag and
        // merge info come from the message merge.
        if (threadsEnabled) {
            if (threadsResult != null)
                setResult(new AsyncDbHandler.CommonResponse<>(threadsResult));
        } else {
            if (mergeMailItemsResult != null && threadsResult != null) {
                MergeMailItems.MergeResult result1 =
                        new MergeMailItems.MergeResult(mergeMailItemsResult.hasChanges() || threadsResult.hasChanges(),
                                mergeMailItemsResult.getLastAddedMessageId(), mergeMailItemsResult.needsFolderUpdate(),
                                mergeMailItemsResult.getMergeInfo());
                setResult(new AsyncDbHandler.CommonResponse<>(result1));
            }
        }

        return result;
    }

    private boolean isMergeMessagesResult(Command<?, ?> command, Object result) {
        // A null or failed response is ignored, so an earlier stored result is kept.
        return command instanceof MergeMessages && result != null
                && !((AsyncDbHandler.CommonResponse<?, ?>) result).isFailed();
    }

    private boolean isMergeThreadsResult(Command<?, ?> command, Object result) {
        return command instanceof MergeThreads && result != null
                && !((AsyncDbHandler.CommonResponse<?, ?>) result).isFailed();
    }

    private void addMergeMailItemsCommand(List<MailMessage> items, int page, int count, boolean isFullSync, String firstAddedMessageID, String lastAddedMessageID) {
        Context context = this.context;
        LoadMailsParams<Long> params = this.params;
        // Both flags require the boolean argument to be true and page 0; completeness also needs
        // count below the limit, e.g. with limit 50, 30 items is complete and 50 is not.
        boolean firstPage = isFullSync && page == 0;
        boolean isCompleteList = isFullSync && page == 0 && count < this.params.getLimit();

        MergeMailItems.MergeParams<Long> data =
                new MergeMailItems.MergeParams<>(items, params, firstPage, isCompleteList, firstAddedMessageID,
                        lastAddedMessageID);
        addCommand(new MergeMessages(context, data));
    }

    private void addMergeThreadsCommand(List<MailThread> threads, int page, int count, String firstAddedMessageID, String lastAddedMessageID) {
        Context context = this.context;
        long folderId = params.getContainerId();
        String account = this.params.getAccount();
        // There is no sync condition here: page 0 alone marks the first page, and completeness
        // needs only count below the limit.
        boolean firstPage = page == 0;
        boolean isCompleteList = page == 0 && count < this.params.getLimit();

        MergeThreads.MergeParams data =
                new MergeThreads.MergeParams(threads, folderId, account, firstPage, isCompleteList,
                        firstAddedMessageID, lastAddedMessageID);
        addCommand(new MergeThreads(context, data));
    }

    private List<MailMessage> buildMessagesFromThreads(List<MailThread> threads, long currentFolderId) {
        List<MailMessage> result = new ArrayList<>();
        for (MailThread thread : threads) {
            // Each thread is copied through its representation in this folder; the message id is
            // the representation's last message id, and mailThreadId links back to the thread.
            MailThreadRepresentation representation = thread.getRepresentationByFolder(currentFolderId);
            MailMessage message = new MailMessage();
            message.setAccountName(thread.getAccountName());
            message.setDate(representation.getDate());
            message.setFlagged(representation.isFlagged());
            message.setFolderId(currentFolderId);
            message.setForwarded(representation.isForwarded());
            message.setHasAttaches(representation.hasAttach());
            message.setFrom(representation.getFrom());
            message.setTo(representation.getTo());
            message.setId(representation.getLastMessageId());
            message.setMailThreadId(thread.getId());
            message.setNewsletter(representation.isNewsletter());
            message.setPriority(representation.getPriority());
            message.setReplied(representation.isReplied());
            message.setSnippet(representation.getSnippet());
            message.setSubject(representation.getSubject());
            message.setTransactionCategory(representation.getTransactionCategory());
            message.setUnread(representation.isUnread());
            result.add(message);
        }
        return result;
    }

    private void addMergeMetaThreadsCommand(List<MetaThread> metaThreads, String lastAddedMessageId, String firstAddedMessageId, int page) {
        MergeMetaThreads.MergeParams params = new MergeMetaThreads.MergeParams(metaThreads, this.params.getAccount(), lastAddedMessageId, firstAddedMessageId, page);
        addCommand(new MergeMetaThreads(context, params));
    }

    /**
     * Takes the first (isFirst) or last item of each non-empty list and keeps its non-empty id. It
     * returns the String-order maximum for isFirst or the minimum otherwise, and null when no id
     * qualifies. String order is not numeric: between "1005" and "998" the maximum is "998".
     */
    private String findLastMessageId(List<MailMessage> mails, List<MailThread> threads, List<MetaThread> metaThreads, long folderId, boolean isFirst) {
        List<String> cmpList = new ArrayList<>();
        if (CollectionHelpers.isNotEmpty(mails)) {
            MailMessage message = isFirst ? mails.get(0) : mails.get(mails.size() - 1);
            if (!TextUtils.isEmpty(message.getMailMessageId())) {
                cmpList.add(message.getMailMessageId());
            }
        }
        if (CollectionHelpers.isNotEmpty(threads)) {
            MailThread mailThread = isFirst ? threads.get(0) : threads.get(threads.size() - 1);
            String lastMessageId = mailThread.getLastMessageId(folderId);
            if (!TextUtils.isEmpty(lastMessageId)) {
                cmpList.add(lastMessageId);
            }
        }
        if (CollectionHelpers.isNotEmpty(metaThreads)) {
            MetaThread metaThread = isFirst ? metaThreads.get(0) : metaThreads.get(metaThreads.size() - 1);
            String itemId = metaThread.getLastMessageId();
            if (!TextUtils.isEmpty(itemId)) {
                cmpList.add(itemId);
            }
        }
        if (cmpList.isEmpty()) {
            return null;
        }
        return isFirst ? Collections.max(cmpList) : Collections.min(cmpList);
    }
}
