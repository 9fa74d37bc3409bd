package ru.pelraro.mailbox.cmd;

/**
 * Unlike {@link Cancellable}, this does not cancel the command,
 * it just says whether the command has already done its job.
 */
public interface AlreadyDoneCheckable {

    /**
     * Returns true when the command's work is already done.
     */
    boolean isAlreadyDone();
}
