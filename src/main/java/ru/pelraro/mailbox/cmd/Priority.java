package ru.pelraro.mailbox.cmd;

/**
 * Queue priority of a command on a single executor; HIGH runs first.
 */
public enum Priority {
    HIGH,
    MEDIUM,
    LOW
}
