package ru.pelraro.mailbox.cmd;

/**
 * An equal command that is still queued or running is joined instead of being run again.
 */
public interface ReusableCommand extends CommandType {
}
