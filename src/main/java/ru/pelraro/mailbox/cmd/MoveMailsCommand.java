package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.mailbox.cmd.database.UpdateMailMessageMove;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Moves messages to a folder in the database, marking them with the given change bit (a move, or
 * a spam mark) for the next sync; as a CommandBatch, a successful response carries the undo data.
 */
public class MoveMailsCommand extends CommandBatch {

    public MoveMailsCommand(Context context, MailboxContext mailboxContext, long folderId, int changeBitIndex, String[] ids) {
        super(context, mailboxContext);
        addCommand(new UpdateMailMessageMove(context, new UpdateMailMessageMove.Params(getMailboxContext(), folderId, changeBitIndex, ids)));
    }
}
