package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Ends the account's IMAP session on the server and drops it from the session cache.
 */
public class ImapLogoutCommand extends ImapSyncCommand<MailboxContext> {

    public ImapLogoutCommand(Context context, MailboxContext mailboxContext) {
        super(context, mailboxContext, mailboxContext);
    }

    @Override
    protected CommandStatus<?> sync() {
        ImapSessionCacheController.from(getContext()).remove(getMailboxContext().getProfile().getLogin());
        return new CommandStatus.OK<>();
    }
}
