/*
 * A group command that starts by selecting the mails whose local changes mask has the spam bit
 * set. handleChangedItems keeps the ones isReported accepts, has them sent to the server in chunks
 * through the account transport, and queues a database command that clears the bit for them.
 * Subclasses change which mails are reported and which server command a chunk uses.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.cmd.database.SelectChangedMailsCommand;
import ru.pelraro.mailbox.cmd.database.SetMessagesFlagCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.MoveMessageToFolderCommand;
import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Sends the server the spam marks made offline: the mails with a pending spam change that now
 * lie in the spam folder are reported as spam, and their pending change is cleared.
 */
public class MarkSpamRequest extends MoveMessageToFolderCommand<Command<?, ? extends CommandStatus<?>>> {

    /**
     * Folder id that marks a mail as lying in the spam folder; the subclass checks it too.
     */
    static final long SPAM_FOLDER_ID = 950L;

    public MarkSpamRequest(Context context, MailboxContext mailboxContext, boolean batchMode) {
        super(context, mailboxContext, batchMode);
        addCommand(new SelectChangedMailsCommand(context,
                new SelectChangedMailsCommand.Params(getMailboxContext(), ChangesBitmask.SPAM_NOSPAM_BIT_INDEX)));
    }

    /**
     * Whether this request reports the given changed mail.
     */
    boolean isReported(MailMessage message) {
        return message.getFolderId() == SPAM_FOLDER_ID;
    }

    protected void handleChangedItems(MailMessage[] changed) {
        List<MailMessage> reported = new ArrayList<>();
        for (MailMessage message : changed) {
            if (isReported(message)) {
                reported.add(message);
            }
        }
        // With no reported mail nothing is sent and no bit is cleared, so the pending changes stay
        // as they are.
        if (reported.isEmpty()) {
            return;
        }
        MailMessage[] messages = reported.toArray(new MailMessage[0]);
        executeInChunks(messages);
        // Clears the bit only for the reported mails; changed mails that isReported rejected keep
        // their pending change.
        addCommand(new SetMessagesFlagCommand(getContext(), SetMessagesFlagCommand.SetMessagesFlagParams.clearFlag(getMailboxContext(),
                ChangesBitmask.SPAM_NOSPAM_BIT_INDEX, idsOf(messages))));
    }

    @Override
    protected Command<?, ? extends CommandStatus<?>> createChunkCommand(MailMessage... messages) {
        return getMailboxContext().getTransport().createMarkSpamCommand(getContext(), getMailboxContext(), idsOf(messages));
    }

    /**
     * Maps the messages to their ids in the same order; an empty array gives an empty array.
     */
    static String[] idsOf(MailMessage[] messages) {
        String[] ids = new String[messages.length];
        for (int i = 0; i < messages.length; i++) {
            ids[i] = messages[i].getId();
        }
        return ids;
    }
}
