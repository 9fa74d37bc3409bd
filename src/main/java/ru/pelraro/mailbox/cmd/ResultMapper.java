package ru.pelraro.mailbox.cmd;

/**
 * Turns the result of a future into another value (see CommandFuture.map).
 */
public interface ResultMapper<F, T> {
    T apply(F input);
}
