package ru.pelraro.mailbox.cmd.server;

import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Params of a mail service request on one mailbox.
 */
public class ServerCommandParams extends BaseParams {

    public ServerCommandParams(MailboxContext mailboxContext) {
        super(mailboxContext);
    }
}
