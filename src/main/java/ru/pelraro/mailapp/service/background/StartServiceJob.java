/*
 * A schedulable job that starts a background service for a stored intent. Its command thread
 * blocks until the starter reports completion or 30 seconds pass. The intent is kept in
 * serializable form, and equality and hash codes use only that intent. As a result, two jobs built
 * from equal intents compare equal. createCommand builds a new command on each call, and that
 * command runs on the command-group executor.
 */
package ru.pelraro.mailapp.service.background;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.utils.ScreenRotationUtils;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.scheduling.Job;
import ru.pelraro.utils.serialization.SerializableIntent;

@LogConfig(logTag = "StartServiceJob", logLevel = Level.D)
public class StartServiceJob extends Job {

    /**
     * The logger is obtained for BackgroundServiceStarter's class rather than this class.
     */
    private static final Log log = Log.getLog(BackgroundServiceStarter.class);

    @NonNull
    private SerializableIntent mIntent;

    public StartServiceJob(@NonNull Intent intent) {
        // The job name includes the intent's component, so jobs for different services get
        // different names.
        super("StartServiceJob_" + intent.getComponent());
        mIntent = new SerializableIntent(intent);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        StartServiceJob that = (StartServiceJob) o;

        return mIntent.equals(that.mIntent);
    }

    @Override
    public int hashCode() {
        return mIntent.hashCode();
    }

    @Override
    protected Command<?, CommandStatus<?>> createCommand(Context context) {
        return new StartServiceCommand(context, mIntent.value());
    }

    private static class StartServiceCommand extends Command {

        private final Context context;
        private final CountDownLatch latch;

        @Override
        @Nullable
        protected Object onExecute(CommandExecutors executor) {
            return runAndWait(executor);
        }

        public StartServiceCommand(Context context, Intent intent) {
            super(intent);
            this.context = context;
            // The latch starts at one, so the single countDown in onComplete releases the waiting
            // thread.
            latch = new CountDownLatch(1);
        }

        @Override
        @NonNull
        protected CommandExecutor selectCodeExecutor(CommandExecutors executors) {
            return executors.getCommandGroupExecutor();
        }

        @Nullable
        protected CommandStatus<?> runAndWait(CommandExecutors executor) {
            // The starter receives the intent passed to the superclass as the command's params.
            // Completion is signalled only through the callback, which is why the thread then
            // waits on the latch.
            new BackgroundServiceStarter(ScreenRotationUtils.getDefault()).start(context, (Intent) getParams(), new StartCallback() {
                @Override
                public void onComplete() {
                    latch.countDown();
                }
            });
            awaitCompletion();
            // Interruption during the wait yields null instead of a status. The boolean returned
            // by await is not checked, so reaching the 30-second limit still ends in OK.
            if (Thread.currentThread().isInterrupted()) {
                return null;
            }
            return new CommandStatus.OK<>();
        }

        private void awaitCompletion() {
            try {
                latch.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException ie) {
                // Setting the interrupt flag again lets runAndWait see the interruption and return
                // null.
                Thread.currentThread().interrupt();
                log.e("Background service works long time", ie);
            }
        }
    }
}
