/*
 * Schedules an intent to be carried out later as a RemoteExecution. The job keeps the intent in
 * serializable form, and when it runs it creates a RemoteExecutionCommand. That command looks up
 * the command registered for the intent's action and executes it on a COMPUTATION executor. Jobs
 * holding equal intents compare equal.
 */
package ru.pelraro.mailapp.service;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.mailbox.cmd.NoOpCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.util.scheduling.Job;
import ru.pelraro.utils.serialization.SerializableIntent;

public class RemoteExecutionJob extends Job {
    @NonNull
    private final SerializableIntent mIntent;

    /**
     * Wraps the intent in SerializableIntent so the job can be stored; createCommand unwraps it
     * each time it builds a command.
     */
    public RemoteExecutionJob(@NonNull Intent intent) {
        super("RemoteExecutionJob");
        mIntent = new SerializableIntent(intent);
    }

    @Override
    protected Command<?, CommandStatus<?>> createCommand(Context context) {
        return new RemoteExecutionCommand(context, mIntent.value());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RemoteExecutionJob that = (RemoteExecutionJob) o;

        return mIntent.equals(that.mIntent);

    }

    @Override
    public int hashCode() {
        return mIntent.hashCode();
    }

    /**
     * Runs on the single COMPUTATION executor, and its result is always CommandStatus.OK, whether
     * or not an action matched.
     */
    public static class RemoteExecutionCommand extends Command {
        private final Context context;

        public RemoteExecutionCommand(Context context, Intent parameters) {
            super(parameters);
            this.context = context;
        }

        @Nullable
        @Override
        protected Object onExecute(CommandExecutors called) {
            return executeAction(called);
        }

        @NonNull
        @Override
        protected CommandExecutor selectCodeExecutor(CommandExecutors called) {
            return called.getSingleCommandExecutor("COMPUTATION");
        }

        @Nullable
        protected CommandStatus<?> executeAction(CommandExecutors called) {
            // An intent whose action has no RemoteExecution runs nothing but still reports OK with
            // a NoOpCommand.
            RemoteExecution remote = RemoteExecution.getExecutionByAction(((Intent) getParams()).getAction());
            if (remote != null) {
                remote.executeCommand(context, (Intent) getParams());
            }
            return new CommandStatus.OK<>(new NoOpCommand());
        }
    }
}
