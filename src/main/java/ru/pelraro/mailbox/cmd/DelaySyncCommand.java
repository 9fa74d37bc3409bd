package ru.pelraro.mailbox.cmd;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mailbox.cmd.server.CommandStatus;

/**
 * Holds the sync executor for the undo time (in milliseconds), so changes the user may still
 * undo are not sent before then. Cancelling it lets the sync go on at once.
 */
public class DelaySyncCommand extends Command<Long, CommandStatus<?>> {

    private final CountDownLatch mReleased = new CountDownLatch(1);

    public DelaySyncCommand(long delayMillis) {
        super(delayMillis);
    }

    @Nullable
    @Override
    protected CommandStatus<?> onExecute(CommandExecutors executors) {
        try {
            mReleased.await(getParams(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return new CommandStatus.OK<>();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        mReleased.countDown();
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandExecutors executors) {
        return executors.getSingleCommandExecutor("SYNC");
    }
}
