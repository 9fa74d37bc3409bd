/*
 * Base for commands that sync mail folders, plugging a FolderLoader into SyncMailItemsCommand as
 * its sync helper. The loader first lets the parent process handle each loaded result. When that
 * result came from LoadFoldersServerCommand, it records the ids of the returned folders. After
 * each command the loader runs, it triggers loadMetaThreadFolders if any folder ids are recorded.
 * The folder load and the follow-up step are linked only through that shared id list.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.cmd.database.TaskCallback;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.Identifier;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;

public abstract class LoadFoldersCommandBase<T extends Identifier<String>> extends SyncMailItemsCommand<T, Long, MailBoxFolder> {

    public LoadFoldersCommandBase(Context context, MailboxContext mailboxContext) {
        // Defaults to a LoadMailsParams built from the mailbox context with the values 0L, 0 and
        // 60, the standard initiator and no cache handler.
        super(context, new LoadMailsParams<>(mailboxContext, Long.valueOf(0L), 0, 60), RequestInitiator.STANDARD, null);
    }

    public LoadFoldersCommandBase(Context context, LoadMailsParams<Long> mailParams, RequestInitiator initiator) {
        super(context, mailParams, initiator, null);
    }

    public LoadFoldersCommandBase(Context context, LoadMailsParams<Long> mailParams, RequestInitiator initiator, TaskCallback<T> cacheHandler) {
        super(context, mailParams, initiator, cacheHandler);
    }

    @Override
    protected SyncProcess<T, MailBoxFolder> createSyncHelper(Context context, LoadMailsParams<Long> params, BaseMailCommand<T, Long, MailBoxFolder> serverCommand, TaskCallback<T> cacheHandler) {
        // The loader takes its mailbox context from the params rather than from a separate
        // argument.
        return new FolderLoader<>(context, params.getMailboxContext(), serverCommand, cacheHandler);
    }

    static class FolderLoader<T extends Identifier<String>> extends SyncProcess<T, MailBoxFolder> {

        protected FolderLoader(Context context, MailboxContext mailboxContext, BaseMailCommand<T, ?, ?> serverCommand) {
            super(context, mailboxContext, serverCommand, null);
        }

        protected FolderLoader(Context context, MailboxContext mailboxContext, BaseMailCommand<T, ?, ?> serverCommand, TaskCallback<T> cacheHandler) {
            super(context, mailboxContext, serverCommand, cacheHandler);
        }

        @Override
        protected void onLoaded(BaseMailCommand<?, ?, ?> command, BaseMailCommand.ResultCheckNewHolder<T, MailBoxFolder> holder) {
            // Parent handling runs first, so folder ids are added only after it has processed the
            // holder.
            super.onLoaded(command, holder);
            if (command instanceof LoadFoldersServerCommand) {
                // Only results of LoadFoldersServerCommand contribute ids; results from any other
                // command pass through without adding ids.
                addFolderIds(folderIdsOf(holder.getContainers()));
            }
        }

        private List<Long> folderIdsOf(List<MailBoxFolder> folders) {
            List<Long> ids = new ArrayList<>();
            for (MailBoxFolder folder : folders) {
                ids.add(folder.getId());
            }
            return ids;
        }

        @Override
        protected <R> R onExecuteCommand(Command<?, R> command, CommandExecutors executor) {
            R result = super.onExecuteCommand(command, executor);
            // Checked after each executed command, not only after the folder load; an empty id
            // list skips the meta-thread step.
            if (!getFolderIds().isEmpty()) {
                loadMetaThreadFolders();
            }
            return result;
        }
    }
}
