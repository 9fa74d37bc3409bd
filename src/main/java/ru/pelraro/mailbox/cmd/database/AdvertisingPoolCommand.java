/*
 * Runs a wrapped command from the single-command executor named ADVERTISING_SYNC and waits there
 * for its result, reusing the wait-and-return logic of SerialPoolCommand. The wrapped command gets
 * an AdvertisingPoolContext, which throws IllegalStateException if asked for ADVERTISING_SYNC
 * again.
 */
package ru.pelraro.mailbox.cmd.database;

import android.support.annotation.NonNull;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandExecutorHolder;
import ru.pelraro.mailbox.cmd.CommandExecutors;

public class AdvertisingPoolCommand extends SerialPoolCommand {

    AdvertisingPoolCommand(Command<?, ?> wrapped) {
        super(wrapped);
    }

    public static Command<?, ?> wrapForAdvertisingPool(Command<?, ?> command) {
        return new AdvertisingPoolCommand(command);
    }

    @Override
    @NonNull
    protected CommandExecutor selectCodeExecutor(CommandExecutors commandExecutors) {
        return commandExecutors.getSingleCommandExecutor("ADVERTISING_SYNC");
    }

    @Override
    @NonNull
    protected CommandExecutors createCommandContext() {
        return new AdvertisingPoolContext();
    }

    /**
     * This override replaces the SerialPoolContext check instead of calling it, so SERIAL may be
     * requested here. Every other name goes to the global CommandExecutorHolder.
     */
    static class AdvertisingPoolContext extends SerialPoolContext {

        @Override
        public CommandExecutor getSingleCommandExecutor(String name) {
            if ("ADVERTISING_SYNC".equals(name)) {
                throw new IllegalStateException("Don't use Pools.ADVERTISING_SYNC inside of this command because of deadlock");
            }
            return CommandExecutorHolder.getInstance().getSingleCommandExecutor(name);
        }
    }
}
