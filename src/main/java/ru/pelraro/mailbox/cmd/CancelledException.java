package ru.pelraro.mailbox.cmd;

import java.util.concurrent.ExecutionException;

/**
 * Thrown by get() of a future whose command was cancelled.
 */
public class CancelledException extends ExecutionException {

    public CancelledException(Throwable cause) {
        super(cause);
    }
}
