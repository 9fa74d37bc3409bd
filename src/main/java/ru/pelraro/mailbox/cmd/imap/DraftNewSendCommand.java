/*
 * Sends or saves a forward kept as a draft. Before the message goes out, prepare ties it to the
 * forwarded message through linkToRelated with false, where the reply-draft command passes true.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import ru.pelraro.mailbox.cmd.sendmessage.SendMailEditableParameters;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * A forward saved as a draft, tied to the forwarded message.
 */
public class DraftNewSendCommand extends SendMessageCommand {

    public DraftNewSendCommand(Context context, MailboxContext mailboxContext, SendMailEditableParameters params, long delay) {
        super(context, mailboxContext, params, delay);
    }

    @Override
    void prepare(MimeMessage message, ImapSessionCacheController.ImapSession session) throws MessagingException {
        // false selects the forward form of the link, as ForwardSendCommand uses.
        linkToRelated(message, session, false);
    }
}
