/*
 * Moves messages given as string ids that each carry a folder id and a UID. The ids are grouped by
 * source folder, keeping input order; each source is opened read-write once, its messages found by
 * UID are copied to the subclass's destination (skipped when that is null), flagged deleted and
 * expunged on close. A source equal to the destination is skipped entirely.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.UIDFolder;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Moves messages on the server: each message is copied to the destination and removed from the
 * folder it is in. A null destination removes the messages for good.
 */
abstract class ImapMoveCommand extends ImapSyncCommand<String[]> {

    ImapMoveCommand(Context context, MailboxContext mailboxContext, String... ids) {
        super(context, mailboxContext, ids);
    }

    /**
     * Return the target folder, or null to delete without copying; called once per run, before any
     * source folder is opened.
     */
    abstract Folder getDestination(ImapSessionCacheController.ImapSession session) throws MessagingException;

    @Override
    protected CommandStatus<?> sync() throws MessagingException {
        ImapSessionCacheController.ImapSession session = ImapSessionCacheController.from(getContext())
                .getSession(getContext(), getMailboxContext());
        Folder destination = getDestination(session);
        for (Map.Entry<Long, List<Long>> entry : groupByFolder(getParams()).entrySet()) {
            Folder source = session.getFolder(entry.getKey());
            // Folders are compared by full name, so messages already in the destination are
            // neither copied nor deleted.
            if (destination != null && source.getFullName().equals(destination.getFullName())) {
                continue;
            }
            source.open(Folder.READ_WRITE);
            try {
                Message[] messages = getMessages((UIDFolder) source, entry.getValue());
                // The continue still runs the finally below, so the folder is closed even when
                // none of its UIDs exist any more.
                if (messages.length == 0) {
                    continue;
                }
                if (destination != null) {
                    // Copying comes before flagging, so if the copy throws the messages are never
                    // flagged and the expunge on close leaves them in place.
                    source.copyMessages(messages, destination);
                }
                source.setFlags(messages, new Flags(Flags.Flag.DELETED), true);
            } finally {
                // closing with expunge removes the messages flagged above
                source.close(true);
            }
        }
        return new CommandStatus.OK<>();
    }

    private static Map<Long, List<Long>> groupByFolder(String[] ids) {
        ImapValuesConverter converter = new ImapValuesConverter();
        // LinkedHashMap keeps folders in the order their first id appears; repeated ids add the
        // same UID twice to the list.
        Map<Long, List<Long>> byFolder = new LinkedHashMap<>();
        for (String id : ids) {
            long folderId = converter.getFolderId(id);
            List<Long> uids = byFolder.get(folderId);
            if (uids == null) {
                uids = new ArrayList<>();
                byFolder.put(folderId, uids);
            }
            uids.add(converter.getUid(id));
        }
        return byFolder;
    }

    /**
     * UIDs no longer on the server come back null and are dropped, so the array can be shorter
     * than the list, or empty.
     */
    private static Message[] getMessages(UIDFolder folder, List<Long> uids) throws MessagingException {
        List<Message> messages = new ArrayList<>();
        for (long uid : uids) {
            Message message = folder.getMessageByUID(uid);
            if (message != null) {
                messages.add(message);
            }
        }
        return messages.toArray(new Message[0]);
    }
}
