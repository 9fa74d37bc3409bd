/*
 * Folder-sync command that uses LoadFoldersServerCommand as its server loader, so the inherited
 * FolderLoader records the loaded folder ids and follows up with the meta-thread step. Raw types
 * are used throughout.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.mailbox.cmd.database.TaskCallback;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logCategory = "SYNC", logTag = "SyncMessagesOnPush")
public class SyncMessagesOnPushCommand extends LoadFoldersCommandBase {

    @Override
    public Object copy() {
        // A copy is a new instance built by duplicate from the same context, params, initiator and
        // cache handler.
        return duplicate();
    }

    public SyncMessagesOnPushCommand(Context context, MailboxContext mailboxContext) {
        super(context, mailboxContext);
    }

    public SyncMessagesOnPushCommand(Context context, LoadMailsParams params, RequestInitiator requestInitiator, TaskCallback cacheHandler) {
        super(context, params, requestInitiator, cacheHandler);
    }

    @Override
    protected BaseMailCommand createLoader(Context context, LoadMailsParams params, RequestInitiator requestInitiator) {
        // A fresh server command is created on each call from the params and initiator passed in.
        return new LoadFoldersServerCommand(context, params, requestInitiator);
    }

    public SyncMailItemsCommand duplicate() {
        return new SyncMessagesOnPushCommand(getContext(), (LoadMailsParams) getParams(), getInitiator(), getCacheHandler());
    }
}
