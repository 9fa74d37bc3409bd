/*
 * Accepts callbacks to run on cancellation, as CancelledFuture.observe uses.
 */
package ru.pelraro.mailbox.cmd;

public interface CancelCallbackRegistrar {
    void addCancelListener(Runnable listener);
}
