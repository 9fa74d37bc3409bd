/*
 * Same delay and attachment read as SendNewMailSendMessageCmd, but the final request is a
 * SendMailCommand instead of a SendMessageCommand.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.DelayResolver;
import ru.pelraro.mailbox.cmd.server.SendMailCommand;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Redirects a message as it is to new recipients (the bounce request).
 */
public class RedirectSendMessageCmd extends SendNewMailSendMessageCmd {

    public RedirectSendMessageCmd(Context context, MailboxContext mailboxContext, SendMailEditableParameters params,
                                  DelayResolver delayResolver) {
        super(context, mailboxContext, params, delayResolver);
    }

    /**
     * Called from the superclass constructor before this constructor's body runs, so it must not
     * rely on fields of this class.
     */
    @Override
    protected Command<?, ?> createSendCommand(Context context, SendMailEditableParameters params) {
        return new SendMailCommand(context, params);
    }
}
