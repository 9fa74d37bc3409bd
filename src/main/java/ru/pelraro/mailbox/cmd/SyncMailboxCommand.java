/*
 * Synchronizes a mailbox through the folder-loading base, using a FolderLoadCommand as its loader.
 * Copies are rebuilt rather than shared.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.MailboxContext;

public class SyncMailboxCommand extends LoadFoldersCommandBase {

    public SyncMailboxCommand(Context context, MailboxContext mailboxContext) {
        super(context, mailboxContext);
    }

    public SyncMailboxCommand(Context context, LoadMailsParams params, RequestInitiator initiator) {
        super(context, params, initiator);
    }

    @Override
    protected BaseMailCommand createLoader(Context context, LoadMailsParams params, RequestInitiator initiator) {
        return new FolderLoadCommand(context, params, initiator);
    }

    @Override
    public Object copy() {
        return duplicate();
    }

    /**
     * Builds a fresh command from the same context, parameters and initiator; copy returns the
     * same kind of duplicate.
     */
    public SyncMailItemsCommand duplicate() {
        return new SyncMailboxCommand(getContext(), (LoadMailsParams) getParams(), getInitiator());
    }
}
