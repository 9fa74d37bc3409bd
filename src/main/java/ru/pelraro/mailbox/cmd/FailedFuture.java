/*
 * Represents a command future that has already failed with one fixed exception. It is always done
 * and never cancelled, and both get variants throw at once, so no caller ever blocks waiting on
 * it.
 */
package ru.pelraro.mailbox.cmd;

import android.support.annotation.NonNull;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class FailedFuture<R> extends AbstractCommandFuture<R> {

    private final Exception error;

    public FailedFuture(Exception error) {
        this.error = error;
    }

    @Override
    public CommandFuture<R> observe(CancelCallbackRegistrar registrar, final CommandFuture.CommandObserver<R> observer) {
        // The observer receives the stored error only when the registrar runs its cancel
        // listeners; nothing is reported at the moment of registration.
        registrar.addCancelListener(new Runnable() {
            @Override
            public void run() {
                observer.onError(error);
            }
        });
        return this;
    }

    @Override
    public R get() throws InterruptedException, ExecutionException {
        throw new ExecutionException(error);
    }

    @Override
    public R get(long timeout, @NonNull TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        // The timeout and unit are ignored because there is nothing to wait for.
        throw new ExecutionException(error);
    }

    @Override
    public void cancel() {
        cancel(true);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return true;
    }

}
