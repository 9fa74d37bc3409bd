/*
 * Immutable RequestError values, built only through the static factories because the constructor
 * is private. Each value pairs a string resource id for the user-facing text with a short label
 * and a Type, so callers choose a preset combination or pass their own resource id and label.
 */
package ru.pelraro.mailbox.content;

import com.my.mail.R;

public class RequestErrorImpl implements RequestError {

    private final int mResId;

    private final String mName;

    private final Type mType;

    private RequestErrorImpl(int resId, String name, Type type) {
        mResId = resId;
        mName = name;
        mType = type;
    }

    /**
     * The retry-limit case maps to the timed-out text with the connection_timeout label but still
     * uses Type.BASE. Only errorAttemptsExceeded produces ATTEMPTS_EXCEEDED.
     */
    public static RequestError errorRetryLimitExceeded() {
        return new RequestErrorImpl(
                R.string.request_timed_out,
                "connection_timeout",
                Type.BASE);
    }

    public static RequestError errorAttemptsExceeded() {
        return new RequestErrorImpl(
                R.string.reg_err_network_limit_exceeded,
                "request_error",
                Type.ATTEMPTS_EXCEEDED);
    }

    public static RequestError error(int errorResId, String errorLabel) {
        return new RequestErrorImpl(errorResId, errorLabel, Type.BASE);
    }

    public static RequestError error(int errorResId) {
        return new RequestErrorImpl(errorResId, "request_error", Type.BASE);
    }

    public static RequestError error() {
        return new RequestErrorImpl(R.string.unable_to_complete_request, "request_error",
                Type.BASE);
    }

    @Override
    public int getResId() {
        return mResId;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public Type getType() {
        return mType;
    }
}
