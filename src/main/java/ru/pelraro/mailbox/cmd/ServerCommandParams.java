package ru.pelraro.mailbox.cmd;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Group executor that runs each task at once on the calling thread, for command groups that are
 * already started on a worker thread of their own (the ad trackers). Nothing is queued, so the
 * lifecycle methods have nothing to hold back or wait for.
 */
public class ServerCommandParams implements CommandExecutor {

    @Override
    public <R> CommandFuture<R> execute(CommandDescriptor descriptor, Priority priority, Callable<R> task) {
        ObservableFutureTask<R> futureTask = new ObservableFutureTask<R>(task);
        futureTask.run();
        return futureTask;
    }

    @Override
    public void start() {
    }

    @Override
    public void awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public boolean isBusy() {
        return false;
    }
}
