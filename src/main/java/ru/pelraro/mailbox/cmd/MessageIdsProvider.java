package ru.pelraro.mailbox.cmd;

/**
 * A command on a set of messages that tells their ids.
 */
public interface MessageIdsProvider {

    String[] getMessageIds();
}
