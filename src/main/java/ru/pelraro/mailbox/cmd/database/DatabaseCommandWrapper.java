package ru.pelraro.mailbox.cmd.database;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.mailbox.cmd.CommandGroup;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AsyncDbHandler;

/**
 * Runs one database command as a group and turns its response into a command status: OK with the
 * response, or ERROR with it when the response is missing or carries an error.
 */
public class DatabaseCommandWrapper<T, ID> extends CommandGroup {

    private final DatabaseCommand<?, T, ID> mCommand;

    private DatabaseCommandWrapper(DatabaseCommand<?, T, ID> command) {
        mCommand = command;
        addCommand(command);
    }

    public static <T, ID> DatabaseCommandWrapper<T, ID> wrap(DatabaseCommand<?, T, ID> command) {
        return new DatabaseCommandWrapper<>(command);
    }

    @Override
    protected <R> R onExecuteCommand(Command<?, R> command, CommandExecutors executors) {
        R result = super.onExecuteCommand(command, executors);
        if (command == mCommand) {
            AsyncDbHandler.CommonResponse<?, ?> response = (AsyncDbHandler.CommonResponse<?, ?>) result;
            setResult(response != null && response.getError() == null
                    ? new CommandStatus.OK<>(response)
                    : new CommandStatus.ERROR<>(response));
        }
        return result;
    }
}
