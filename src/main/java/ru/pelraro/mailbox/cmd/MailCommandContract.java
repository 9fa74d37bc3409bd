package ru.pelraro.mailbox.cmd;

/**
 * Combines Flaggable and Cancellable2 into one marker type.
 */
public interface MailCommandContract extends Flaggable, Cancellable2 {
}
