/*
 * Moves messages to a folder the user chose. Only that folder's id is kept, and the session turns
 * it into an IMAP folder when the move runs.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;

import javax.mail.Folder;
import javax.mail.MessagingException;

import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Moves messages to a folder the user picked.
 */
public class MoveToFolderCommand extends ImapMoveCommand {

    private final long mDestinationId;

    public MoveToFolderCommand(Context context, MailboxContext mailboxContext, MailBoxFolder destination, String... ids) {
        super(context, mailboxContext, ids);
        // Keeps only the id, so the MailBoxFolder object is not held by the command.
        mDestinationId = destination.getId();
    }

    @Override
    Folder getDestination(ImapSessionCacheController.ImapSession session) throws MessagingException {
        // Resolved when the command runs, against the current session.
        return session.getFolder(mDestinationId);
    }
}
