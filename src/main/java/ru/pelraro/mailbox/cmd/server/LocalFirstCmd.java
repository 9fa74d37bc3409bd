package ru.pelraro.mailbox.cmd.server;

import java.util.concurrent.atomic.AtomicBoolean;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.mailbox.cmd.SimultaneousCommandGroup;

/**
 * Runs a local (database) read and a server request together, the local one always started first,
 * so what is stored shows before the server answers.
 */
public class LocalFirstCmd extends SimultaneousCommandGroup {

    private final Command<?, ?> mLocalCommand;
    private final AtomicBoolean mLocalStarted = new AtomicBoolean();

    public LocalFirstCmd(Command<?, ?> localCommand, Command<?, ?> serverCommand) {
        super(localCommand, serverCommand);
        mLocalCommand = localCommand;
    }

    @Override
    protected <P, R> void executeSingle(Command<P, R> command, CommandExecutors executors) {
        if (mLocalStarted.compareAndSet(false, true)) {
            super.executeSingle(mLocalCommand, executors);
        }
        if (command != mLocalCommand) {
            super.executeSingle(command, executors);
        }
    }
}
