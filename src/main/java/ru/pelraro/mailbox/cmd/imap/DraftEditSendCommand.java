package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;

import javax.mail.Flags;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import ru.pelraro.mailbox.cmd.sendmessage.SendMailEditableParameters;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * An existing draft saved again or sent: the letter replaces the draft named by the sending mode
 * id. Sent, it marks the message the draft answers or forwards, as a reply or forward does.
 */
public class DraftEditSendCommand extends SendMessageCommand {

    /** The draft's link, copied into the letter: In-Reply-To of a reply, References (the forwarded message last) of a forward. */
    private String[] mInReplyTo;
    private String[] mReferences;

    public DraftEditSendCommand(Context context, MailboxContext mailboxContext, SendMailEditableParameters params, long delay) {
        super(context, mailboxContext, params, delay);
    }

    @Override
    void prepare(MimeMessage message, ImapSessionCacheController.ImapSession session) throws MessagingException {
        mInReplyTo = message.getHeader("In-Reply-To");
        mReferences = message.getHeader("References");
    }

    @Override
    void onSent(ImapSessionCacheController.ImapSession session) throws MessagingException {
        if (!isDraft() && mInReplyTo != null) {
            updateByMessageId(session, mInReplyTo[0], new Flags(Flags.Flag.ANSWERED));
        } else if (!isDraft() && mReferences != null) {
            String[] references = mReferences[0].trim().split("\\s+");
            updateByMessageId(session, references[references.length - 1], new Flags("$Forwarded"));
        }
        // null removes the replaced draft for good
        updateRelated(session, null);
    }
}
