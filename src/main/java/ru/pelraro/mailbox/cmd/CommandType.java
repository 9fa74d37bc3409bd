package ru.pelraro.mailbox.cmd;

/**
 * Marks a class that classifies commands for reuse (see CommandDescriptor).
 */
public interface CommandType {
}
