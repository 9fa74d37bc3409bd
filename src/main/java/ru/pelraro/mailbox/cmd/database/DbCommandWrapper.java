package ru.pelraro.mailbox.cmd.database;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.mailbox.cmd.CommandGroup;

/**
 * Runs one database command as a group whose result is the command's own response, and tells which
 * command class it wraps, so a listener can check what completed before reading the response.
 */
public class DbCommandWrapper<T, ID> extends CommandGroup {

    private final DatabaseCommand<?, T, ID> mCommand;

    private DbCommandWrapper(DatabaseCommand<?, T, ID> command) {
        mCommand = command;
        addCommand(command);
    }

    public static <T, ID> DbCommandWrapper<T, ID> wrap(DatabaseCommand<?, T, ID> command) {
        return new DbCommandWrapper<>(command);
    }

    public Class<?> getCommandClass() {
        return mCommand.getClass();
    }

    @Override
    protected <R> R onExecuteCommand(Command<?, R> command, CommandExecutors executors) {
        R result = super.onExecuteCommand(command, executors);
        if (command == mCommand) {
            setResult(result);
        }
        return result;
    }
}
