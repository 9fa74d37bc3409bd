package ru.pelraro.mailbox.cmd.sendmessage;

/**
 * State of a queued letter; stored by name, a row without one reads as PENDING.
 */
public enum SendMessageState {
    PENDING
}
