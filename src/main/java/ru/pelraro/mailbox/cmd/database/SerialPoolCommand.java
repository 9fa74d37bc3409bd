/*
 * The wrapped command is started from the SERIAL single-command executor, whose thread then blocks
 * on the wrapped command's future. The wrapped command runs with a context that throws
 * IllegalStateException if asked for SERIAL. Subclasses change the pool through selectCodeExecutor
 * and the guard through createCommandContext.
 */
package ru.pelraro.mailbox.cmd.database;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.concurrent.ExecutionException;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandDescriptor;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandExecutorHolder;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.mailbox.cmd.server.CommandStatus;

/**
 * Runs the wrapped command from the serial pool and waits for its result.
 */
public class SerialPoolCommand extends Command<Void, Object> {

    private final Command<?, ?> wrapped;

    SerialPoolCommand(Command<?, ?> wrapped) {
        // This command has no params of its own; the wrapped command carries its own.
        super(null);
        this.wrapped = wrapped;
    }

    public static Command<?, ?> wrap(Command<?, ?> command) {
        return new SerialPoolCommand(command);
    }

    @Override
    @NonNull
    protected CommandExecutor selectCodeExecutor(CommandExecutors commandExecutors) {
        return commandExecutors.getSingleCommandExecutor("SERIAL");
    }

    @Override
    @Nullable
    protected Object onExecute(CommandExecutors commandExecutors) {
        CommandExecutors commandContext = createCommandContext();
        try {
            // Blocks until the wrapped command completes and returns its result as this command's
            // result.
            return wrapped.execute(commandContext).get();
        } catch (InterruptedException | ExecutionException e) {
            // An interruption while waiting, or a failure inside the wrapped command, is reported
            // as ERROR instead of being thrown.
            return new CommandStatus.ERROR<>();
        }
    }

    @NonNull
    protected CommandExecutors createCommandContext() {
        return new SerialPoolContext();
    }

    @Override
    @NonNull
    protected CommandDescriptor getReusePolicy() {
        return new CommandDescriptor.DefaultCommandDescriptor();
    }

    protected static class SerialPoolContext implements CommandExecutors {
        @Override
        public CommandExecutor getCommandGroupExecutor() {
            // Command groups go to the global group executor, not to SERIAL.
            return CommandExecutorHolder.getInstance().getCommandGroupExecutor();
        }

        @Override
        public CommandExecutor getSingleCommandExecutor(String name) {
            if ("SERIAL".equals(name)) {
                throw new IllegalStateException("Don't use Pools.SERIAL inside of this command because of deadlock");
            }
            return CommandExecutorHolder.getInstance().getSingleCommandExecutor(name);
        }
    }
}
