package ru.pelraro.mailbox.cmd;

import android.support.annotation.NonNull;

import java.util.LinkedList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Runs its commands one after another on the group executor, each on the executor it selects,
 * waiting for each to end. Commands may be added (or all dropped) while the group runs; the
 * group result is whatever the subclass sets.
 */
@LogConfig(logTag = "CommandGroup", logLevel = Level.W)
public class CommandGroup extends Command<Void, Object> {
    private static final Log log = Log.getLog(CommandGroup.class);

    private final LinkedList<Command<?, ?>> mCommands = new LinkedList<>();
    private volatile Command<?, ?> mCurrentCommand;

    public CommandGroup() {
        super(null);
    }

    public void addCommand(Command<?, ?> command) {
        synchronized (mCommands) {
            mCommands.addLast(command);
        }
    }

    public void addCommandAtFront(Command<?, ?> command) {
        synchronized (mCommands) {
            mCommands.addFirst(command);
        }
    }

    public void removeAllCommands() {
        synchronized (mCommands) {
            mCommands.clear();
        }
    }

    public boolean hasMoreCommands() {
        synchronized (mCommands) {
            return !mCommands.isEmpty();
        }
    }

    private Command<?, ?> nextCommand() {
        synchronized (mCommands) {
            return mCommands.pollFirst();
        }
    }

    @Override
    protected Object onExecute(CommandExecutors executors) {
        Command<?, ?> command;
        while (!isCancelled() && (command = nextCommand()) != null) {
            mCurrentCommand = command;
            if (isCancelled()) {
                break;
            }
            onExecuteCommand(command, executors);
        }
        mCurrentCommand = null;
        if (!isCancelled()) {
            onExecutionComplete();
        }
        return getResult();
    }

    /**
     * Runs one command and waits for it. A failed or cancelled command gives null.
     */
    protected <T> T onExecuteCommand(Command<?, T> command, CommandExecutors executors) {
        try {
            return getResultFromFuture(command.execute(executors));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            command.cancel();
        } catch (CancellationException e) {
            log.d("Command " + command + " was cancelled");
        } catch (ExecutionException e) {
            log.e("Command " + command + " failed", e.getCause());
        }
        return null;
    }

    /**
     * Waits for a running command's result; subclasses may wait differently.
     */
    protected <T> T getResultFromFuture(Future<T> future) throws InterruptedException, ExecutionException {
        return future.get();
    }

    /**
     * Called when the last command has run, unless the group was cancelled.
     */
    protected void onExecutionComplete() {
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        Command<?, ?> current = mCurrentCommand;
        if (current != null) {
            current.cancel();
        }
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandExecutors executors) {
        return executors.getCommandGroupExecutor();
    }
}
