package ru.pelraro.mailbox.content;

/**
 * An operation on the mailbox that is ready to run as soon as it is built, without asking the
 * user anything more.
 */
public interface ImmediatelyMailboxContextOperation {

    void submit();
}
