/*
 * Empties one server folder. It takes the account's cached IMAP session, maps the app folder id
 * given as params to an IMAP folder, opens it read-write, flags every message deleted and lets
 * close expunge them; an empty folder is opened and closed without flagging.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.MessagingException;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Empties a folder on the server: every message in it is removed for good.
 */
public class ClearFolderCommand extends ImapSyncCommand<Long> {

    public ClearFolderCommand(Context context, MailboxContext mailboxContext, long folderId) {
        super(context, mailboxContext, folderId);
    }

    @Override
    protected CommandStatus<?> sync() throws MessagingException {
        Folder folder = ImapSessionCacheController.from(getContext()).getSession(getContext(), getMailboxContext())
                .getFolder(getParams());
        folder.open(Folder.READ_WRITE);
        try {
            if (folder.getMessageCount() > 0) {
                // Message numbers start at 1, so the range 1..count covers every message in the
                // folder.
                folder.setFlags(1, folder.getMessageCount(), new Flags(Flags.Flag.DELETED), true);
            }
        } finally {
            // Closing with expunge is what removes the flagged messages; being in finally, the
            // folder is closed even when flagging throws.
            folder.close(true);
        }
        return new CommandStatus.OK<>();
    }
}
