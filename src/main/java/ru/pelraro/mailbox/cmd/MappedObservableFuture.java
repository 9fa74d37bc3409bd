/*
 * Exposes another CommandFuture's result through a ResultMapper, delegating cancellation and
 * status queries to the source. Observers subscribe to the source on the default scheduler. Every
 * outcome, including an exception thrown while mapping, is forwarded as a runnable registered with
 * the caller's CancelCallbackRegistrar rather than by a direct call. The mapped value is computed
 * once and shared by observe and both get methods.
 */
package ru.pelraro.mailbox.cmd;

import android.support.annotation.NonNull;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class MappedObservableFuture<R, T> extends AbstractCommandFuture<T> {

    private final CommandFuture<R> source;
    private final ResultMapper<R, T> mapper;
    /**
     * Set when value is filled, so the mapper runs at most once even when it returns null.
     */
    private boolean computed;
    private T value;

    public MappedObservableFuture(CommandFuture<R> source, ResultMapper<R, T> mapper) {
        this.source = source;
        this.mapper = mapper;
    }

    @Override
    public CommandFuture<T> observe(final CancelCallbackRegistrar registrar, final CommandFuture.CommandObserver<T> observer) {
        source.observe(ThreadSchedulers.defaultScheduler(), new CommandFuture.CommandObserver<R>() {
            @Override
            public void onDone(final R result) {
                // Mapping runs inside the source callback; a mapper exception is delivered as
                // onError instead of onDone.
                try {
                    final T mappedResult = mapValue(result);
                    // The observer is never called directly here; invocation is left to the
                    // registrar.
                    registrar.addCancelListener(new Runnable() {
                        @Override
                        public void run() {
                            observer.onDone(mappedResult);
                        }
                    });
                } catch (final Exception e) {
                    registrar.addCancelListener(new Runnable() {
                        @Override
                        public void run() {
                            observer.onError(e);
                        }
                    });
                }
            }

            @Override
            public void onCancelled() {
                registrar.addCancelListener(new Runnable() {
                    @Override
                    public void run() {
                        observer.onCancelled();
                    }
                });
            }

            @Override
            public void onError(final Exception exception) {
                registrar.addCancelListener(new Runnable() {
                    @Override
                    public void run() {
                        observer.onError(exception);
                    }
                });
            }
        });
        return this;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return source.cancel(mayInterruptIfRunning);
    }

    @Override
    public boolean isCancelled() {
        return source.isCancelled();
    }

    @Override
    public boolean isDone() {
        return source.isDone();
    }

    @Override
    public T get() throws InterruptedException, ExecutionException {
        // Blocks on the source, then maps; once a value is cached, later calls return it
        // unchanged.
        return mapValue(source.get());
    }

    @Override
    public T get(long timeout, @NonNull TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return mapValue(source.get(timeout, unit));
    }

    @Override
    public void cancel() {
        source.cancel();
    }

    /**
     * synchronized so concurrent get and callback paths cannot both run the mapper; the first
     * source value wins, e.g. r1 maps to t1, and a later call with r2 still returns t1.
     */
    private synchronized T mapValue(R value) {
        if (!computed) {
            this.value = mapper.apply(value);
            computed = true;
        }
        return this.value;
    }
}
