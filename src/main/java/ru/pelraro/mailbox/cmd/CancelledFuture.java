/*
 * A command future that is cancelled from the moment it is created. It reports itself done and
 * cancelled, and both get methods throw CancelledException carrying the stored message. Observers
 * learn of the cancellation only through the registrar they pass in.
 */
package ru.pelraro.mailbox.cmd;

import android.support.annotation.NonNull;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class CancelledFuture<R> extends AbstractCommandFuture<R> {

    private final String cancelMessage;

    public CancelledFuture(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }

    @Override
    public CommandFuture<R> observe(CancelCallbackRegistrar registrar, final CommandFuture.CommandObserver<R> observer) {
        // The observer is not notified at once. onCancelled runs when the registrar fires its
        // cancel listeners.
        registrar.addCancelListener(new Runnable() {
            @Override
            public void run() {
                observer.onCancelled();
            }
        });
        return this;
    }

    @Override
    public R get() throws InterruptedException, ExecutionException {
        throw new CancelledException(new Throwable(cancelMessage));
    }

    @Override
    public R get(long timeout, @NonNull TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return get();
    }

    @Override
    public void cancel() {
        cancel(true);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Returns false because the state is fixed and a call changes nothing.
        return false;
    }

    @Override
    public boolean isCancelled() {
        return true;
    }

    @Override
    public boolean isDone() {
        return true;
    }
}
