/*
 * Runs the delay, attachment read and send sequence of SendNewMailSendMessageCmd unchanged; a
 * reply draft differs only in the parameters passed in.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;

import ru.pelraro.mailbox.cmd.DelayResolver;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Saves a reply as a draft.
 */
public class DraftReplySendMessageCmd extends SendNewMailSendMessageCmd {

    public DraftReplySendMessageCmd(Context context, MailboxContext mailboxContext, SendMailEditableParameters params,
              DelayResolver delayResolver) {
        super(context, mailboxContext, params, delayResolver);
    }
}
