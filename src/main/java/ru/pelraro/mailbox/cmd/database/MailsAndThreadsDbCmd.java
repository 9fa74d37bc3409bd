/*
 * Command group that loads one page of mails, thread representations and, on request, meta-threads
 * from the database, then merges them. The constructor queues the load commands according to the
 * folder and account threading settings. Every load uses params widened to start at row 0. As each
 * load finishes, onExecuteCommand keeps its list. When none remain, it queues a MergeMailsCommand,
 * whose output sets the final count. Cache notifications stay locked for the whole run.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.fragments.settings.ThreadPreferenceActivity;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandGroup;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.MergeMailsCommand;
import ru.pelraro.mailbox.cmd.database.metathreads.LoadMetaThreadsDbCmd;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MetaThread;
import ru.pelraro.mailbox.content.cache.DoubledObjectCache;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

public class MailsAndThreadsDbCmd extends CommandGroup {

    private final Context context;
    private final LoadMailsParams<Long> params;
    private final LoadMailsParams<Long> limitedParams;
    /**
     * Stays null when its load command was not queued or its response failed; orEmptyList turns
     * null into an empty list for the merge.
     */
    @Nullable
    private List<MailMessage> messages;
    @Nullable
    private List<MailThreadRepresentation> threadRepresentations;
    @Nullable
    private List<MetaThread> metaThreads;

    public MailsAndThreadsDbCmd(Context context, LoadMailsParams<Long> params, boolean metaThreadsNeeded) {
        this.context = context;
        this.params = params;
        // Covers everything up to the end of the requested page. For example, offset 40 and limit
        // 20 become offset 0 and limit 60, so the merge sees all earlier rows too.
        limitedParams = new LoadMailsParams<>(params, 0, params.getOffset() + params.getLimit());
        boolean isThreadEnabled = MailBoxFolder.isThreadEnabled(limitedParams.getContainerId());
        boolean accountThreadEnabled = ThreadPreferenceActivity.isThreadsEnabled(context, limitedParams.getMailboxContext().getProfile());
        // Plain messages are loaded only when threading is off for the account or the folder.
        if (!accountThreadEnabled || !isThreadEnabled) {
            addCommand(new LoadMails(context, limitedParams));
        }
        if (isThreadEnabled) {
            addCommand(new LoadThreadRepresentations(context, limitedParams));
        }
        if (metaThreadsNeeded) {
            addCommand(new LoadMetaThreadsDbCmd(context, new LoadMetaThreadsDbCmd.LoadMetaThreadsParams(limitedParams.getAccount())));
        }
        // Placeholder count of 0; it is replaced only when the merge command finishes.
        setResult(new AsyncDbHandler.CommonResponse<>(0));
    }

    @Nullable
    @Override
    protected Object onExecute(CommandExecutors executors) {
        DoubledObjectCache originalCache = CommonDataManager.from(context).getOriginalCache();
        try {
            // The finally block unlocks even if a child command throws, so notifications are never
            // left locked.
            originalCache.lockNotification();
            return super.onExecute(executors);
        } finally {
            originalCache.unLockNotification();
        }
    }

    @SuppressWarnings("unchecked")
    @Nullable
    @Override
    protected <R> R onExecuteCommand(Command<?, R> command, CommandExecutors executors) {
        R result = super.onExecuteCommand(command, executors);
        if (command instanceof DatabaseCommand) {
            if (command instanceof LoadMails) {
                messages = getResponseList(((LoadMails) command).getResult());
            } else if (command instanceof LoadThreadRepresentations) {
                threadRepresentations = getResponseList(((LoadThreadRepresentations) command).getResult());
            } else if(command instanceof LoadMetaThreadsDbCmd) {
                metaThreads = getResponseList(((LoadMetaThreadsDbCmd) command).getResult());
            }
        }
        // The merge is queued last, so when it finishes this branch runs instead of the else
        // branch, and no second merge is queued.
        if (command instanceof MergeMailsCommand) {
            int size = remainingCount((List<MailMessage>) result);
            setResult(new AsyncDbHandler.CommonResponse<>(size));
        } else if (!hasMoreCommands()) {
            addCommand(new MergeMailsCommand(new MergeMailsCommand.MergeParams(orEmptyList(messages),
                    orEmptyList(threadRepresentations), orEmptyList(metaThreads), params.getContainerId(), limitedParams.getLimit())));
        }
        return result;
    }

    @Nullable
    private <T> List<T> getResponseList(AsyncDbHandler.CommonResponse<T, ?> response) {
        // A missing or failed response yields null rather than a partial list.
        return response == null || response.isFailed() ? null : response.getList();
    }

    @NonNull
    private <T> List<T> orEmptyList(@Nullable List<T> list) {
        return list == null ? new ArrayList<T>() : list;
    }

    private int remainingCount(List<MailMessage> messages) {
        // Counts merged messages beyond the requested offset. For example, 60 merged with offset
        // 40 gives 20, and 30 merged with offset 40 gives 0 because of the max.
        return messages != null ? Math.max(messages.size() - params.getOffset(), 0) : 0;
    }
}
