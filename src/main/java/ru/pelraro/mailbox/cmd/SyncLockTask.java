/*
 * Holds the single SYNC executor, which the sync commands in this package also select, until
 * release or cancellation counts down its one-count latch or 95 seconds pass. Every path returns
 * null, so a timeout, an interrupt and a release look the same to callers. Once the latch opens it
 * stays open, and further release calls do nothing.
 */
package ru.pelraro.mailbox.cmd;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "SyncLockTask")
public class SyncLockTask extends
        Command< Object, Void> {

    @Override
    @Nullable
    protected Void onExecute(CommandExecutors executors) {
        return awaitLock(executors);
    }

    public SyncLockTask() {
        super(null);
    }

    private static final Log log = Log.getLog(SyncLockTask.class);
    private final CountDownLatch latch = new CountDownLatch(1);

    public void release() {
        latch.countDown();
    }

    @Override
    @NonNull
    protected CommandExecutor selectCodeExecutor(CommandExecutors executors) {
        return executors.getSingleCommandExecutor("SYNC");
    }

    // Occupies the sync executor until released, cancelled or timed out
    @Nullable
    protected Void awaitLock(CommandExecutors executors) {
        try {
            latch.await(95, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            log.d("SyncLockTask has been interrupted");
        }
        log.d("SyncLockTask completed");
        return null;
    }

    @Override
    protected void onCancelled() {
        log.d("SyncLockTask canceled");
        latch.countDown();
    }
}
