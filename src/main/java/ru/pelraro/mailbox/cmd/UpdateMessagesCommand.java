package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.cmd.database.UpdateMailMessageMove;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Moves messages to a folder in the database and clears the given pending-change bit on them,
 * updating the threads and counters; OK when the database took it, else ERROR.
 */
public class UpdateMessagesCommand extends CommandGroup {

    public UpdateMessagesCommand(Context context, MailboxContext mailboxContext, long folderId, int clearBit, String[] messageIds) {
        setResult(new CommandStatus.NOT_EXECUTED<>());
        addCommand(new UpdateMailMessageMove(context, new UpdateMailMessageMove.Params(mailboxContext, folderId, clearBit, messageIds)));
    }

    @Override
    protected <T> T onExecuteCommand(Command<?, T> command, CommandExecutors executors) {
        T result = super.onExecuteCommand(command, executors);
        if (command instanceof UpdateMailMessageMove) {
            setResult(DatabaseCommand.statusOK(result) ? new CommandStatus.OK<>() : new CommandStatus.ERROR<>());
        }
        return result;
    }
}
