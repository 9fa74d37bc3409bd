package ru.pelraro.mailbox.cmd;

/**
 * Commands of this type are never reused: each execution runs on its own.
 */
public interface DefaultCommandType extends CommandType {
}
