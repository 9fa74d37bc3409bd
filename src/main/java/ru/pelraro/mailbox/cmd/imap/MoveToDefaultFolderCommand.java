package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;

import javax.mail.Folder;
import javax.mail.MessagingException;

import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Handles the move to folder id -1, the permanent trash: the messages are removed from the server for good.
 */
public class MoveToDefaultFolderCommand extends ImapMoveCommand {

    public MoveToDefaultFolderCommand(Context context, MailboxContext mailboxContext, String... ids) {
        super(context, mailboxContext, ids);
    }

    @Override
    Folder getDestination(ImapSessionCacheController.ImapSession session) throws MessagingException {
        return null;
    }
}
