/*
 * Combines the Flaggable and Cancellable contracts without adding members.
 */
package ru.pelraro.mailbox.cmd;

public interface MailCommandContract extends Flaggable, Cancellable {
}
