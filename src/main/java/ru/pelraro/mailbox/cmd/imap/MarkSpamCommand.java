/*
 * Supplies the spam folder as the destination for ImapMoveCommand; the session resolves it from
 * SPAM_ID on each run.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;

import javax.mail.Folder;
import javax.mail.MessagingException;

import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Marks messages as spam: moves them to the spam folder.
 */
public class MarkSpamCommand extends ImapMoveCommand {

    public MarkSpamCommand(Context context, MailboxContext mailboxContext, String... ids) {
        super(context, mailboxContext, ids);
    }

    @Override
    Folder getDestination(ImapSessionCacheController.ImapSession session) throws MessagingException {
        // Looked up through the session each time, not stored in the command.
        return session.getFolder(ImapSessionCacheController.SPAM_ID);
    }
}
