package ru.pelraro.mailbox.content;

/**
 * Outcome of the last list refresh, as shown by the list decor.
 */
public enum RefreshResult {
    SUCCESS,
    ERROR_NO_NETWORK,
    ERROR_CAN_RETRY,
    ERROR_UNEXPECTED,
    IMAP_ACTIVATION_IN_PROGRESS
}
