/*
 * Synchronizes a folder page on the single SYNC executor. It picks its loader by the account's
 * transport type and carries a cache-only flag into duplicates.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.NonNull;

import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.MailboxProfile;

public class SyncMailsCommand extends SyncMailItemsCommand {

    public SyncMailsCommand(Context context, LoadMailsParams params, RequestInitiator initiator, boolean isCacheOnly) {
        super(context, params, initiator, isCacheOnly);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandExecutors nonCodeExecutors) {
        return nonCodeExecutors.getSingleCommandExecutor("SYNC");
    }

    @Override
    protected BaseMailCommand createLoader(Context context, LoadMailsParams params, RequestInitiator initiator) {
        return createFolderLoader(context, params, initiator, isCacheOnly());
    }

    /**
     * The loader of a folder's page. The smart load is the mail service's: an IMAP account's
     * transport serves its folder's messages.
     */
    static BaseMailCommand createFolderLoader(Context context, LoadMailsParams params, RequestInitiator initiator, boolean cacheOnly) {
        // IMAP accounts get MessagesLoadCommand, and the cache-only flag is not passed on to it.
        // Every other transport gets MailboxLoadCommand with the flag.
        if (params.getMailboxContext().getProfile().getTransportType() == MailboxProfile.TransportType.IMAP) {
            return new MessagesLoadCommand(context, params, initiator);
        }
        return new MailboxLoadCommand(context, params, initiator, cacheOnly);
    }

    @Override
    public SyncMailItemsCommand duplicate() {
        // Keeps the cache-only flag, so a duplicate chooses its loader exactly as the original
        // did.
        return new SyncMailsCommand(getContext(), (LoadMailsParams) getParams(), getInitiator(), isCacheOnly());
    }

    @Override
    public Object copy() {
        return duplicate();
    }
}
