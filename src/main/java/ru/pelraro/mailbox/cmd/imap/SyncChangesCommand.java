/*
 * Pushes local read, flag and move changes to the IMAP server. Messages whose read, flag or move
 * bits are pending are selected from the database and grouped by the folder their id encodes. Each
 * folder is opened read-write once, and each change is applied to the server message found by its
 * UID. Afterwards the three bits are cleared for every processed id in one database command.
 * Because each folder is closed with expunge, a moved message that was marked DELETED disappears
 * from its old folder. An exception from the server stops the sync before the bits are cleared, so
 * those changes are tried again next time.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.UIDFolder;

import ru.pelraro.mailbox.arbiter.ArbiterProvider;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.database.SelectChangedMailsCommand;
import ru.pelraro.mailbox.cmd.database.SetMessagesFlagCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Brings the read, flag and move changes made on the device to the server, then clears their
 * pending marks. A moved message is copied from the folder its id names to the folder it now lies
 * in locally and removed from the first.
 */
public class SyncChangesCommand extends ImapSyncCommand<MailboxContext> {

    /**
     * The same bits are used to select messages and to clear them, so only changes this command
     * handles lose their mark.
     */
    private static final int[] SYNCED_BITS = {ChangesBitmask.READ_UNREAD_BIT_INDEX,
            ChangesBitmask.FLAG_UNFLAG_BIT_INDEX, ChangesBitmask.MOVE_BIT_INDEX};

    public SyncChangesCommand(Context context, MailboxContext mailboxContext) {
        super(context, mailboxContext, mailboxContext);
    }

    @Override
    protected CommandStatus<?> sync() throws MessagingException {
        ArbiterProvider executors = ArbiterProvider.getArbiter(getContext());
        List<MailMessage> changed = selectChanged(executors);
        // When nothing changed, no server session is opened.
        if (changed.isEmpty()) {
            return new CommandStatus.OK<>();
        }
        ImapValuesConverter converter = new ImapValuesConverter();
        ImapSessionCacheController.ImapSession session = ImapSessionCacheController.from(getContext())
                .getSession(getContext(), getMailboxContext());
        // LinkedHashMap processes folders in the order their first message was selected.
        Map<Long, List<MailMessage>> byFolder = new LinkedHashMap<>();
        for (MailMessage message : changed) {
            // Ids that cannot be parsed are skipped and never cleared, so they stay pending.
            if (!converter.isValid(message.getId())) {
                continue;
            }
            long folderId = converter.getFolderId(message.getId());
            if (!byFolder.containsKey(folderId)) {
                byFolder.put(folderId, new ArrayList<MailMessage>());
            }
            byFolder.get(folderId).add(message);
        }
        List<String> synced = new ArrayList<>();
        for (Map.Entry<Long, List<MailMessage>> entry : byFolder.entrySet()) {
            Folder folder = session.getFolder(entry.getKey());
            folder.open(Folder.READ_WRITE);
            try {
                for (MailMessage mailMessage : entry.getValue()) {
                    Message message = ((UIDFolder) folder).getMessageByUID(converter.getUid(mailMessage.getId()));
                    if (message != null) {
                        apply(session, entry.getKey(), mailMessage, message);
                    }
                    // The id counts as synced even when the UID is gone from the server, so a
                    // message deleted there does not stay pending forever.
                    synced.add(mailMessage.getId());
                }
            } finally {
                // Expunging on close completes the moves by removing the messages marked DELETED.
                folder.close(true);
            }
        }
        // If this database call fails or is interrupted, execute returns null and the marks stay
        // for the next sync.
        execute(executors, new SetMessagesFlagCommand(getContext(), SetMessagesFlagCommand.SetMessagesFlagParams
                .clearFlags(getMailboxContext(), SYNCED_BITS, synced.toArray(new String[0]))));
        return new CommandStatus.OK<>();
    }

    private static void apply(ImapSessionCacheController.ImapSession session, long folderId, MailMessage mailMessage,
                              Message message) throws MessagingException {
        ChangesBitmask changes = new ChangesBitmask.Builder(mailMessage.getLocalChangesBitmask()).build();
        if (changes.getBit(ChangesBitmask.READ_UNREAD_BIT_INDEX)) {
            // SEEN on the server is the opposite of the local unread state.
            message.setFlag(Flags.Flag.SEEN, !mailMessage.isUnread());
        }
        if (changes.getBit(ChangesBitmask.FLAG_UNFLAG_BIT_INDEX)) {
            message.setFlag(Flags.Flag.FLAGGED, mailMessage.isFlagged());
        }
        // A move happens only when the local folder differs from the one in the id. If the id
        // names folder 1 and the message now lies in folder 5, it is copied to folder 5 and marked
        // deleted in folder 1.
        if (changes.getBit(ChangesBitmask.MOVE_BIT_INDEX) && mailMessage.getFolderId() != folderId) {
            message.getFolder().copyMessages(new Message[]{message}, session.getFolder(mailMessage.getFolderId()));
            message.setFlag(Flags.Flag.DELETED, true);
        }
    }

    @SuppressWarnings("unchecked")
    private List<MailMessage> selectChanged(ArbiterProvider executors) {
        Object response = execute(executors, new SelectChangedMailsCommand(getContext(),
                new SelectChangedMailsCommand.Params(getMailboxContext(), SYNCED_BITS)));
        // A failed query or a missing list counts as no changes, so sync returns OK without
        // touching the server.
        if (response == null || ((AsyncDbHandler.CommonResponse<MailMessage, Integer>) response).getList() == null) {
            return new ArrayList<>();
        }
        return ((AsyncDbHandler.CommonResponse<MailMessage, Integer>) response).getList();
    }

    /**
     * Blocks until the command finishes, and returns null when it fails or the wait is
     * interrupted.
     */
    private static <R> R execute(ArbiterProvider executors, Command<?, R> command) {
        try {
            return command.execute(executors).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            // a failed database step leaves the marks for the next sync
        }
        return null;
    }
}
