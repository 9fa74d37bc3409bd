package ru.pelraro.mailbox.cmd;

/**
 * Implemented by operations that can be stopped while they run.
 */
public interface Cancellable {
    /**
     * Cancel operation with this instance.
     */
    void cancel();
}
