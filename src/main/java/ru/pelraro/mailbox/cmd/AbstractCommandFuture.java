package ru.pelraro.mailbox.cmd;

/**
 * Base of the futures that are complete from the start; mapping wraps them in a
 * MappedObservableFuture.
 */
public abstract class AbstractCommandFuture<R> implements CommandFuture<R> {

    @Override
    public <T> CommandFuture<T> map(ResultMapper<R, T> mapper) {
        return new MappedObservableFuture<>(this, mapper);
    }
}
