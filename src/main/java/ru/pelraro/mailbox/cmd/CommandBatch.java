package ru.pelraro.mailbox.cmd;

import android.content.Context;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.EmptyTableCollection;
import ru.pelraro.mailbox.cmd.database.TableCollection;
import ru.pelraro.mailbox.cmd.server.CommandRequestFactory;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Command group bound to one mailbox that turns a database response of its commands into a
 * CommandStatus, the group's result: OK carrying the undo data of a successful response, ERROR
 * otherwise.
 */
public class CommandBatch extends CommandRequestFactory {

    public CommandBatch(Context context, MailboxContext mailboxContext) {
        super(context, mailboxContext);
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
