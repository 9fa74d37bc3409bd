/*
 * Sends to the server the mail moves that were made offline into one folder. The constructor
 * queues a query for the mails that carry the pending move bit. handleChangedItems, given those
 * mails, keeps only the ones now in this folder. It passes them to executeInChunks, whose chunks
 * become transport move commands through createChunkCommand, and then queues a database command
 * that clears the move bit on the same mails.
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
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Sends the server the moves made offline into one folder: the mails with a pending move change
 * that now lie in the folder are moved there on the server, and their pending change is cleared.
 */
public class MoveMessageToFolder extends MoveMessageToFolderCommand<Command<?, ? extends CommandStatus<?>>> {

    /**
     * The target folder: its id filters the changed mails, and each server move command receives
     * it.
     */
    private final MailBoxFolder mFolder;

    public MoveMessageToFolder(Context context, MailboxContext mailboxContext, MailBoxFolder folder, boolean batchMode) {
        super(context, mailboxContext, batchMode);
        mFolder = folder;
        addCommand(new SelectChangedMailsCommand(context,
                new SelectChangedMailsCommand.Params(getMailboxContext(), ChangesBitmask.MOVE_BIT_INDEX)));
    }

    @Override
    protected void handleChangedItems(MailMessage[] changed) {
        List<MailMessage> moved = new ArrayList<>();
        for (MailMessage message : changed) {
            // A mail whose pending move took it into another folder is skipped here.
            if (message.getFolderId() == mFolder.getId()) {
                moved.add(message);
            }
        }
        // When no mail belongs to this folder, neither a server request nor a flag clearing is
        // queued.
        if (moved.isEmpty()) {
            return;
        }
        MailMessage[] messages = moved.toArray(new MailMessage[0]);
        executeInChunks(messages);
        // The move bit is cleared only on the mails sent, so pending moves into other folders stay
        // marked.
        addCommand(new SetMessagesFlagCommand(getContext(), SetMessagesFlagCommand.SetMessagesFlagParams.clearFlag(getMailboxContext(),
                ChangesBitmask.MOVE_BIT_INDEX, MarkSpamRequest.idsOf(messages))));
    }

    @Override
    protected Command<?, ? extends CommandStatus<?>> createChunkCommand(MailMessage... messages) {
        // Each chunk becomes one transport move request for its mails' ids into mFolder.
        return getMailboxContext().getTransport().createMoveCommand(getContext(), getMailboxContext(), mFolder,
                MarkSpamRequest.idsOf(messages));
    }
}
