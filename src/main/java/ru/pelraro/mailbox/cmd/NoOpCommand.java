package ru.pelraro.mailbox.cmd;

/**
 * A command that does nothing and ends with no result; also used as an empty result value.
 */
public class NoOpCommand extends Command<Void, Void> {

    public NoOpCommand() {
        super(null);
    }

    @Override
    protected Object onExecute(CommandExecutors executors) {
        return null;
    }

    @Override
    protected CommandExecutor selectCodeExecutor(CommandExecutors executors) {
        return executors.getSingleCommandExecutor("DATABASE");
    }
}
