package ru.pelraro.mailbox.cmd;

/**
 * Implemented by operations that can be stopped while they run.
 */
public interface Cancellable2 {
    /**
     * Cancel operation with this instance.
     */
    void cancel();
}
