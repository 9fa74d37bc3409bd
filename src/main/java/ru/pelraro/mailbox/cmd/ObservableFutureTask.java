/*
 * Runs a callable as a FutureTask and lets observers learn its outcome. observe queues a
 * notification while the task is unfinished, or delivers at once if it has finished. FutureTask
 * calls done on completion, which marks the task finished and runs every queued notification.
 * deliver turns the outcome into a single observer call and hands it to the registrar. The lock on
 * mPending makes the finished check and the queueing atomic with respect to done.
 */
package ru.pelraro.mailbox.cmd;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * FutureTask whose outcome reaches its observers through their registrars. An observer added
 * after completion is told at once (through its registrar).
 */
public class ObservableFutureTask<R> extends FutureTask<R> implements CommandFuture<R> {
    /**
     * Notifications waiting for completion; this list and mFinished are guarded by this list's
     * monitor.
     */
    private final List<Runnable> mPending = new ArrayList<>();
    /**
     * Set only inside done; after that, observe never queues.
     */
    private boolean mFinished;

    public ObservableFutureTask(Callable<R> callable) {
        super(callable);
    }

    @Override
    public CommandFuture<R> observe(final CancelCallbackRegistrar registrar, final CommandObserver<R> observer) {
        Runnable notification = new Runnable() {
            @Override
            public void run() {
                deliver(registrar, observer);
            }
        };
        synchronized (mPending) {
            if (!mFinished) {
                mPending.add(notification);
                return this;
            }
        }
        // Runs outside the lock, so the delivery never holds mPending.
        notification.run();
        return this;
    }

    private void deliver(CancelCallbackRegistrar registrar, final CommandObserver<R> observer) {
        Runnable call;
        // Checked first; a cancellation that surfaces through get is also caught below.
        if (isCancelled()) {
            call = new Runnable() {
                @Override
                public void run() {
                    observer.onCancelled();
                }
            };
        } else {
            try {
                // This does not block, since deliver runs only once done has been reached.
                final R result = get();
                call = new Runnable() {
                    @Override
                    public void run() {
                        observer.onDone(result);
                    }
                };
            } catch (CancellationException e) {
                call = new Runnable() {
                    @Override
                    public void run() {
                        observer.onCancelled();
                    }
                };
            } catch (ExecutionException | InterruptedException e) {
                // The callable's own exception is unwrapped; for example, a thrown SQLException
                // reaches onError as itself. An Error cause or an interrupt is passed as the
                // caught exception.
                final Exception error = e instanceof ExecutionException && e.getCause() instanceof Exception
                        ? (Exception) e.getCause() : e;
                call = new Runnable() {
                    @Override
                    public void run() {
                        observer.onError(error);
                    }
                };
            }
        }
        // The observer call is not made here; the registrar receives it to run.
        registrar.addCancelListener(call);
    }

    @Override
    protected void done() {
        List<Runnable> pending;
        synchronized (mPending) {
            mFinished = true;
            pending = new ArrayList<>(mPending);
            mPending.clear();
        }
        for (Runnable notification : pending) {
            notification.run();
        }
    }

    @Override
    public void cancel() {
        // Passing true interrupts the callable if it is running.
        cancel(true);
    }

    @Override
    public <T> CommandFuture<T> map(ResultMapper<R, T> mapper) {
        return new MappedObservableFuture<>(this, mapper);
    }
}
