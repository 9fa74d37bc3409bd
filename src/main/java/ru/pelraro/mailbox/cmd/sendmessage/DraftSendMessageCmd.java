package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;

import ru.pelraro.mailbox.cmd.DelayResolver;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Saves a letter as a draft; the parameters say which draft it is and what it is linked to.
 */
public class DraftSendMessageCmd extends SendNewMailSendMessageCmd {

    public DraftSendMessageCmd(Context context, MailboxContext mailboxContext, SendMailEditableParameters params,
              DelayResolver delayResolver) {
        super(context, mailboxContext, params, delayResolver);
    }
}
