package ru.pelraro.mailbox.cmd.server;

/**
 * Turns one network response into the command status.
 */
public interface ConnectionFactory {
    CommandStatus<?> process();
}
