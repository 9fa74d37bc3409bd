/*
 * Sends a reply through SendMessageCommand. Before sending it links the new message to the related
 * message; after a successful send it sets the related message's ANSWERED flag.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;

import javax.mail.Flags;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import ru.pelraro.mailbox.cmd.sendmessage.SendMailEditableParameters;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * A reply: answers the message named by the sending mode id and marks it answered.
 */
public class ReplySendCommand extends SendMessageCommand {

    public ReplySendCommand(Context context, MailboxContext mailboxContext, SendMailEditableParameters params, long delay) {
        super(context, mailboxContext, params, delay);
    }

    @Override
    void prepare(MimeMessage message, ImapSessionCacheController.ImapSession session) throws MessagingException {
        // Runs before sending, so the link is part of the message that goes out.
        linkToRelated(message, session, true);
    }

    @Override
    void onSent(ImapSessionCacheController.ImapSession session) throws MessagingException {
        // Runs only after the send, so a failed send leaves the original unmarked.
        updateRelated(session, new Flags(Flags.Flag.ANSWERED));
    }
}
