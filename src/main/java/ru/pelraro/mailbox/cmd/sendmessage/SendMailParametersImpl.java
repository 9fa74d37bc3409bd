package ru.pelraro.mailbox.cmd.sendmessage;

import ru.pelraro.mailbox.content.MailboxContext;

/**
 * A new letter: nothing besides the letter itself.
 */
public class SendMailParametersImpl extends SendMailEditableParameters {

    public SendMailParametersImpl(MailboxContext mailboxContext) {
        super(mailboxContext);
    }
}
