/*
 * Runs the delay, attachment read and send sequence of SendNewMailSendMessageCmd unchanged; a
 * forward differs only in the parameters passed in.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;

import ru.pelraro.mailbox.cmd.DelayResolver;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Sends a forward.
 */
public class ForwardSendMessageCmd extends SendNewMailSendMessageCmd {

    public ForwardSendMessageCmd(Context context, MailboxContext mailboxContext, SendMailEditableParameters params,
              DelayResolver delayResolver) {
        super(context, mailboxContext, params, delayResolver);
    }
}
