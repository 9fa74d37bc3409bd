package ru.pelraro.mailbox.content;

/**
 * External storage is not mounted or not writable, so attachment files cannot be kept there.
 */
public class ExternalStorageUnavailableException extends Exception {

    public ExternalStorageUnavailableException() {
        super("External storage is unavailable");
    }

    public ExternalStorageUnavailableException(String message) {
        super(message);
    }
}
