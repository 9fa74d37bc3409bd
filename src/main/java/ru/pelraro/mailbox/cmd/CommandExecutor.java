package ru.pelraro.mailbox.cmd;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Runs command code. pause/resume hold back queued tasks; awaitTermination waits for the running
 * ones.
 */
public interface CommandExecutor {

    <R> CommandFuture<R> execute(CommandDescriptor descriptor, Priority priority, Callable<R> task);

    void start();

    void awaitTermination(long timeout, TimeUnit unit) throws InterruptedException;

    void pause();

    void resume();

    boolean isBusy();
}
