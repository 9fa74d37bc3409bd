/*
 * Runs one mailbox's queued commands one after another until the queue is empty or the command is
 * cancelled. A running command may add more commands, which then run in the same loop. Cancelling
 * also cancels the command that is running at that moment. The loop itself never sets a result and
 * returns whatever getResult holds.
 */
package ru.pelraro.mailbox.cmd.prefetch;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.LinkedList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Log;

/**
 * Background prefetch for one mailbox: runs its queued commands one after another (a command may
 * queue more) and ends with a status, so it can run as a scheduled job.
 */
public abstract class PrefetchCommand extends Command<Void, CommandStatus<?>> {

    private static final Log LOG = Log.getLog(PrefetchCommand.class);

    private final Context mContext;
    private final MailboxContext mMailboxContext;
    /**
     * Guarded by synchronizing on itself, because commands can be added from other threads while
     * the loop is polling.
     */
    private final LinkedList<Command<?, ?>> mCommands = new LinkedList<>();
    /**
     * volatile so that onCancelled, which runs on another thread, sees the command that is
     * currently running.
     */
    private volatile Command<?, ?> mCurrentCommand;

    public PrefetchCommand(Context context, MailboxContext mailboxContext) {
        super(null);
        mContext = context.getApplicationContext();
        mMailboxContext = mailboxContext;
    }

    public Context getContext() {
        return mContext;
    }

    public MailboxContext getMailboxContext() {
        return mMailboxContext;
    }

    public void addCommand(Command<?, ?> command) {
        synchronized (mCommands) {
            mCommands.addLast(command);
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
    protected CommandStatus<?> onExecute(CommandExecutors executors) {
        Command<?, ?> command;
        while (!isCancelled() && (command = nextCommand()) != null) {
            mCurrentCommand = command;
            // A check made after the current command is published: a cancel that came just before
            // that point could not reach this command, so the loop stops here instead of starting
            // it.
            if (isCancelled()) {
                break;
            }
            onExecuteCommand(command, executors);
        }
        mCurrentCommand = null;
        return getResult();
    }

    /**
     * Runs one command and waits for it. A failed or cancelled command gives null.
     */
    protected <T> T onExecuteCommand(Command<?, T> command, CommandExecutors executors) {
        try {
            // Blocks until the command ends, so queued commands never overlap.
            return command.execute(executors).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // The interrupt flag is restored and the command being waited on is cancelled.
            command.cancel();
        } catch (CancellationException e) {
            LOG.d("Command " + command + " was cancelled");
        } catch (ExecutionException e) {
            LOG.e("Command " + command + " failed", e.getCause());
        }
        return null;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // A local copy, because the loop may replace or clear the field at the same time.
        Command<?, ?> current = mCurrentCommand;
        if (current != null) {
            current.cancel();
        }
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandExecutors executors) {
        // Runs on the executor that the executors provide for command groups.
        return executors.getCommandGroupExecutor();
    }
}
