package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;

import javax.mail.Flags;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import ru.pelraro.mailbox.cmd.sendmessage.SendMailEditableParameters;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * A forward: refers to the forwarded message and marks it $Forwarded; its files go with the letter
 * (SendMessageCommand takes them from the server).
 */
public class ForwardSendCommand extends SendMessageCommand {

    public ForwardSendCommand(Context context, MailboxContext mailboxContext, SendMailEditableParameters params, long delay) {
        super(context, mailboxContext, params, delay);
    }

    @Override
    void prepare(MimeMessage message, ImapSessionCacheController.ImapSession session) throws MessagingException {
        linkToRelated(message, session, false);
    }

    @Override
    void onSent(ImapSessionCacheController.ImapSession session) throws MessagingException {
        updateRelated(session, new Flags("$Forwarded"));
    }
}
