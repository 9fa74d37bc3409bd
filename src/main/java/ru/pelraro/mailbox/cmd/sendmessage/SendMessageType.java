package ru.pelraro.mailbox.cmd.sendmessage;

/**
 * What kind of letter is sent; with SendMessageReason it picks the transport's send command.
 * Stored by name in the send queue table.
 */
public enum SendMessageType {
    NEW_MAIL,
    REPLY,
    REPLY_ALL,
    SMART_REPLY,
    SMART_REPLY_CHOICE,
    FORWARD,
    REDIRECT,
    DRAFT
}
