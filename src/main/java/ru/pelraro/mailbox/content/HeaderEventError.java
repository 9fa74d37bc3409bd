/*
 * Lists the outcomes of a header event, each flagged as a command error or not. The first four
 * constants are command errors; the remaining five are not.
 */
package ru.pelraro.mailbox.content;

public enum  HeaderEventError {
    IMAP_ACTIVATION_NOT_READY(true),
    ERROR(true),
    ERROR_RETRY_LIMIT_EXCEEDED(true),
    NULL(true),
    CANCELED(false),
    NOT_MODIFIED(false),
    NO_EXECUTED(false),
    FOLDER_ACCESS_DENIED(false),
    UNDEFINED(false);

    private final boolean mIsCommandError;

    HeaderEventError(boolean isCommandError) {
        mIsCommandError = isCommandError;
    }

    public boolean isCommandError() {
        return mIsCommandError;
    }

}
