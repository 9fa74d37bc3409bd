package ru.pelraro.mailbox.cmd;

import java.util.concurrent.Future;

/**
 * Future of a command result. Observers hear of the outcome through the registrar they give, which
 * decides the thread (see ThreadSchedulers).
 */
public interface CommandFuture<R> extends Future<R>, Cancellable {

    CommandFuture<R> observe(CancelCallbackRegistrar registrar, CommandObserver<R> observer);

    <T> CommandFuture<T> map(ResultMapper<R, T> mapper);

    /**
     * Exactly one of the methods is called once the future is done.
     */
    interface CommandObserver<R> {
        void onDone(R result);

        void onCancelled();

        void onError(Exception e);
    }
}
