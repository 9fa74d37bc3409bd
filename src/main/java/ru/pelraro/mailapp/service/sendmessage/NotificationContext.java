package ru.pelraro.mailapp.service.sendmessage;

import java.io.Serializable;

/**
 * What a send notification tells about the message: whether it is a draft and which error, if
 * any, the send ended with.
 */
public class NotificationContext implements Serializable {

    private static final long serialVersionUID = -3305478094563818573L;

    public enum Error {
        NONE,
        NO_AUTH,
        INVALID_EMAIL,
        UNKNOWN
    }

    private final boolean mDraft;
    private final Error mError;
    private final String mErrorMessage;

    public NotificationContext(boolean draft) {
        this(draft, Error.NONE, null);
    }

    public NotificationContext(boolean draft, Error error, String errorMessage) {
        mDraft = draft;
        mError = error;
        mErrorMessage = errorMessage;
    }

    public boolean isDraft() {
        return mDraft;
    }

    public boolean isNoAuthError() {
        return mError == Error.NO_AUTH;
    }

    public boolean isInvalidEmailError() {
        return mError == Error.INVALID_EMAIL;
    }

    /**
     * The server's text for the error; may be null.
     */
    public String getErrorMessage() {
        return mErrorMessage;
    }

    @Override
    public String toString() {
        return "NotificationContext{draft=" + mDraft + ", error=" + mError + "}";
    }
}
