package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;

import javax.mail.MessagingException;

import ru.pelraro.mailbox.cmd.sendmessage.SendMailEditableParameters;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * An existing draft saved again or sent: the letter replaces the draft named by the sending mode
 * id.
 */
public class DraftEditSendCommand extends SendMessageCommand {

    public DraftEditSendCommand(Context context, MailboxContext mailboxContext, SendMailEditableParameters params, long delay) {
        super(context, mailboxContext, params, delay);
    }

    @Override
    void onSent(ImapSessionCacheController.ImapSession session) throws MessagingException {
        // null removes the replaced draft for good
        updateRelated(session, null);
    }
}
