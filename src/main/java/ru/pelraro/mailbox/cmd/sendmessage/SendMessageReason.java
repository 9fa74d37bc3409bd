package ru.pelraro.mailbox.cmd.sendmessage;

/**
 * Where the letter comes from: written anew, or an existing draft being edited. Stored by name in
 * the send queue table.
 */
public enum SendMessageReason {
    NEW_MAIL,
    DRAFT
}
