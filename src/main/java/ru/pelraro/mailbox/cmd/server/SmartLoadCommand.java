package ru.pelraro.mailbox.cmd.server;

import android.support.annotation.NonNull;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandExecutors;

/**
 * The smart load of a transport whose server has none (the legacy API): it sends nothing and
 * reports NOT_EXECUTED, so the caller keeps the items it already has.
 */
public class SmartLoadCommand extends Command<Void, CommandStatus<?>> {

    public SmartLoadCommand() {
        super(null);
    }

    @Override
    protected CommandStatus<?> onExecute(CommandExecutors executors) {
        return new CommandStatus.NOT_EXECUTED<Void>();
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandExecutors executors) {
        return executors.getSingleCommandExecutor("NETWORK");
    }
}
