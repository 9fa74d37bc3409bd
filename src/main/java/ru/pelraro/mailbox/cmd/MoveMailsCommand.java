package ru.pelraro.mailbox.cmd;

import android.content.Context;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.EmptyTableCollection;
import ru.pelraro.mailbox.cmd.database.TableCollection;
import ru.pelraro.mailbox.cmd.database.UpdateMailMessageMove;
import ru.pelraro.mailbox.cmd.server.CommandRequestFactory;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Moves messages to a folder in the database, marking them with the given change bit (a move, or
 * a spam mark) for the next sync, and turns the database response into a CommandStatus. A
 * successful response carries the undo data.
 */
public class MoveMailsCommand extends CommandRequestFactory {

    public MoveMailsCommand(Context context, MailboxContext mailboxContext, long folderId, int changeBitIndex, String[] ids) {
        super(context, mailboxContext);
        addCommand(new UpdateMailMessageMove(context, new UpdateMailMessageMove.Params(getMailboxContext(), folderId, changeBitIndex, ids)));
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(Command<?, T> command, CommandExecutors executors) {
        T result = super.onExecuteCommand(command, executors);
        if (result instanceof AsyncDbHandler.CommonResponse) {
            AsyncDbHandler.CommonResponse response = (AsyncDbHandler.CommonResponse) result;
            if (!response.isFailed()) {
                TableCollection undoHolder = response.getUndoHolder();
                if (undoHolder == null) {
                    undoHolder = new EmptyTableCollection(getContext());
                }
                result = (T) new CommandStatus.OK<>(undoHolder);
            } else {
                result = (T) new CommandStatus.ERROR(response.getError());
            }
            setResult((CommandStatus) result);
        }
        return result;
    }
}
