/*
 * Lists every folder under the store's default folder and keeps those that hold messages. Each one
 * is turned into a MailBoxFolder with its session id, its order position, a system flag, a parent
 * link for nested folders, and its total and unread counts.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import javax.mail.Folder;
import javax.mail.MessagingException;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Lists the account's IMAP folders that hold messages, with their counters. The result is OK with
 * the folders; the caller merges them into the database.
 */
public class LoadFoldersCommand extends ImapNetworkCommand<MailboxContext> {

    public LoadFoldersCommand(Context context, MailboxContext mailboxContext) {
        super(context, mailboxContext, mailboxContext);
    }

    @Override
    CommandStatus<?> load(ImapSessionCacheController.ImapSession session) throws MessagingException {
        List<MailBoxFolder> folders = new ArrayList<>();
        // IMAP's "*" wildcard matches names at every depth, so nested folders come back too.
        for (Folder folder : session.getStore().getDefaultFolder().list("*")) {
            // Skips folders that can only hold other folders.
            if ((folder.getType() & Folder.HOLDS_MESSAGES) == 0) {
                continue;
            }
            long id = session.getFolderId(folder);
            MailBoxFolder mailBoxFolder = new MailBoxFolder(folder.getName(), id);
            mailBoxFolder.setAccountName(getLogin());
            // The position among the kept folders, so the order follows the server's listing: 0,
            // 1, 2...
            mailBoxFolder.setIndex(folders.size());
            mailBoxFolder.setIsSystem(ImapSessionCacheController.ImapSession.isSystem(id));
            Folder parent = folder.getParent();
            // A top-level folder's parent is the root, whose full name is empty, so it gets no
            // parent id.
            if (parent != null && parent.getFullName().length() > 0) {
                mailBoxFolder.setParentId(session.getFolderId(parent));
                mailBoxFolder.setSubFolder(true);
            }
            // Each counter may cost a request to the server for folders that are not open.
            mailBoxFolder.setMessagesCount(folder.getMessageCount());
            mailBoxFolder.setUnreadCount(folder.getUnreadMessageCount());
            folders.add(mailBoxFolder);
        }
        return new CommandStatus.OK<>(folders);
    }
}
