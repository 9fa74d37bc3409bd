/*
 * Sends or saves a reply kept as a draft. Before the message goes out, prepare ties it to the
 * answered message through linkToRelated with true, where the forward-draft command passes false.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import ru.pelraro.mailbox.cmd.sendmessage.SendMailEditableParameters;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * A reply saved as a draft, tied to the answered message.
 */
public class DraftReplySendCommand extends SendMessageCommand {

    public DraftReplySendCommand(Context context, MailboxContext mailboxContext, SendMailEditableParameters params, long delay) {
        super(context, mailboxContext, params, delay);
    }

    @Override
    void prepare(MimeMessage message, ImapSessionCacheController.ImapSession session) throws MessagingException {
        // true selects the reply form of the link; the forward commands pass false.
        linkToRelated(message, session, true);
    }
}
