/*
 * Maps a status code to a fixed label, which getValue returns.
 */
package ru.pelraro.mailbox.cmd.server;

/**
 * The analytics name of an HTTP status code.
 */
public enum StatusCodeToMessage {
    NOT_EXECUTED("NotExecuted"),
    ERROR("Error"),
    TIMEOUT("Timeout"),
    OK("OK"),
    REDIRECT("Redirect"),
    CLIENT_ERROR("ClientError"),
    SERVER_ERROR("ServerError");

    private final String mValue;

    StatusCodeToMessage(String value) {
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }

    /**
     * Checks run in order: the not-executed code first, then -1 as a timeout, then the ranges.
     * Below 200 is an error, 200 to 299 is OK, 300 to 399 is a redirect and 400 to 499 is a client
     * error; 500 and above is a server error. For example, 404 gives "ClientError" and 503 gives
     * "ServerError".
     */
    public static StatusCodeToMessage from(int statusCode) {
        if (statusCode == NetworkCommand.STATUS_CODE_NOT_EXECUTED) {
            return NOT_EXECUTED;
        } else if (statusCode == -1) {
            return TIMEOUT;
        } else if (statusCode < 200) {
            return ERROR;
        } else if (statusCode < 300) {
            return OK;
        } else if (statusCode < 400) {
            return REDIRECT;
        } else if (statusCode < 500) {
            return CLIENT_ERROR;
        }
        return SERVER_ERROR;
    }
}
