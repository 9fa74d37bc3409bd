/*
 * Runs the folder-loading base with ThreadsOnPushLoadCommand as its loader. It can be built from a
 * mailbox context alone or from explicit parameters and an initiator.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "SyncThreadsOnPush", logCategory = "SYNC")
public class SyncThreadsOnPushCommand extends LoadFoldersCommandBase {

    public SyncThreadsOnPushCommand(Context context, MailboxContext mailboxContext) {
        super(context, mailboxContext);
    }

    public SyncThreadsOnPushCommand(Context context, LoadMailsParams params,
                                    RequestInitiator initiator) {
        super(context, params, initiator);
    }

    @Override
    protected BaseMailCommand createLoader(Context context, LoadMailsParams params,
                                           RequestInitiator initiator) {
        return new ThreadsOnPushLoadCommand(context, params, initiator);
    }

    @Override
    public SyncMailItemsCommand duplicate() {
        // Always rebuilds through the parameters-and-initiator constructor, even when the original
        // was built from a mailbox context alone; copy returns the same.
        return new SyncThreadsOnPushCommand(
                getContext(), (LoadMailsParams) getParams(), getInitiator());
    }

    @Override
    public Object copy() {
        return duplicate();
    }
}
