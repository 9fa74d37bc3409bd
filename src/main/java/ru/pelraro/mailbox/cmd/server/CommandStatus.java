/*
 * Models a command's outcome as a tree of classes, with OK, ERROR, CANCELLED and the auth outcomes
 * directly under the base. instanceof OK also matches NOT_MODIFIED, and instanceof ERROR also
 * matches SIMPLE_ERROR, BAD_REQUEST and the other error refinements. The data is fixed at
 * construction and read through getData.
 */
package ru.pelraro.mailbox.cmd.server;

/**
 * The outcome of a command, with optional data. Each outcome is a nested class; callers test it
 * with instanceof. NOT_MODIFIED is an OK; the retry, status-code and simple errors are ERRORs.
 */
public class CommandStatus<T> {
    /**
     * Set once in the constructor; null when the no-argument constructor is used.
     */
    private final T mData;

    public CommandStatus() {
        this(null);
    }

    public CommandStatus(T data) {
        mData = data;
    }

    public T getData() {
        return mData;
    }

    @Override
    public String toString() {
        // e.g. new OK<>("x") prints "OK{x}" and new ERROR<>() prints "ERROR", because
        // getSimpleName gives only the nested class name.
        return getClass().getSimpleName() + (mData == null ? "" : "{" + mData + "}");
    }

    public static class OK<T> extends CommandStatus<T> {
        public OK() {
        }

        public OK(T data) {
            super(data);
        }
    }

    /**
     * Extends OK so that an OK test also accepts an unchanged answer.
     */
    public static class NOT_MODIFIED<T> extends OK<T> {
        public NOT_MODIFIED() {
        }

        public NOT_MODIFIED(T data) {
            super(data);
        }
    }

    public static class ERROR<T> extends CommandStatus<T> {
        public ERROR() {
        }

        public ERROR(T data) {
            super(data);
        }
    }

    /**
     * Extends ERROR, so generic error checks also catch it.
     */
    public static class SIMPLE_ERROR<T> extends ERROR<T> {
        public SIMPLE_ERROR() {
        }

        public SIMPLE_ERROR(T data) {
            super(data);
        }
    }

    public static class ERROR_RETRY_LIMIT_EXCEEDED<T> extends ERROR<T> {
        public ERROR_RETRY_LIMIT_EXCEEDED() {
        }

        public ERROR_RETRY_LIMIT_EXCEEDED(T data) {
            super(data);
        }
    }

    /**
     * An ERROR subclass, so it passes error checks as well as being tested for on its own.
     */
    public static class ERROR_INVALID_LOGIN<T> extends ERROR<T> {
        public ERROR_INVALID_LOGIN() {
        }

        public ERROR_INVALID_LOGIN(T data) {
            super(data);
        }
    }

    public static class BAD_REQUEST<T> extends ERROR<T> {
        public BAD_REQUEST() {
        }

        public BAD_REQUEST(T data) {
            super(data);
        }
    }

    /**
     * An error answered with an HTTP status code other than the handled ones.
     */
    public static class ERROR_WITH_STATUS_CODE extends ERROR<Integer> {
        /**
         * The data is the HTTP status code, so getData returns an Integer.
         */
        public ERROR_WITH_STATUS_CODE(Integer statusCode) {
            super(statusCode);
        }
    }

    /**
     * Not an OK and not an ERROR, so both tests reject a command that never ran.
     */
    public static class NOT_EXECUTED<T> extends CommandStatus<T> {
        public NOT_EXECUTED() {
        }

        public NOT_EXECUTED(T data) {
            super(data);
        }
    }

    public static class NOT_COMPLETED<T> extends CommandStatus<T> {
        public NOT_COMPLETED() {
        }

        public NOT_COMPLETED(T data) {
            super(data);
        }
    }

    public static class CANCELLED<T> extends CommandStatus<T> {
        public CANCELLED() {
        }

        public CANCELLED(T data) {
            super(data);
        }
    }

    /**
     * Extends CANCELLED, so a cancellation test also matches an auth that was cancelled.
     */
    public static class AUTH_CANCELLED<T> extends CANCELLED<T> {
        public AUTH_CANCELLED() {
        }

        public AUTH_CANCELLED(T data) {
            super(data);
        }
    }

    public static class NO_AUTH<T> extends CommandStatus<T> {
        public NO_AUTH() {
        }

        public NO_AUTH(T data) {
            super(data);
        }

        /**
         * The auth status of the request that failed, if the data holds one.
         */
        public AuthCommandStatus getAuthStatus() {
            Object data = getData();
            // Data of any other type, or null data, gives null instead of a ClassCastException.
            return data instanceof AuthCommandStatus ? (AuthCommandStatus) data : null;
        }
    }

    /**
     * Does not extend NO_AUTH, so instanceof NO_AUTH does not match it.
     */
    public static class NO_AUTH_MULTIPLE<T> extends CommandStatus<T> {
        public NO_AUTH_MULTIPLE() {
        }

        public NO_AUTH_MULTIPLE(T data) {
            super(data);
        }
    }

    /**
     * Offers the same getAuthStatus as NO_AUTH but is a separate class, so each needs its own
     * instanceof test.
     */
    public static class BAD_SESSION<T> extends CommandStatus<T> {
        public BAD_SESSION() {
        }

        public BAD_SESSION(T data) {
            super(data);
        }

        /**
         * The auth status of the request that failed, if the data holds one.
         */
        public AuthCommandStatus getAuthStatus() {
            Object data = getData();
            return data instanceof AuthCommandStatus ? (AuthCommandStatus) data : null;
        }
    }

    /**
     * Not an ERROR subclass, so an ERROR test does not match it.
     */
    public static class FOLDER_ACCESS_DENIED<T> extends CommandStatus<T> {
        public FOLDER_ACCESS_DENIED() {
        }

        public FOLDER_ACCESS_DENIED(T data) {
            super(data);
        }
    }

    /**
     * Neither OK nor ERROR; callers must test for it by its own class.
     */
    public static class REDIRECT<T> extends CommandStatus<T> {
        public REDIRECT() {
        }

        public REDIRECT(T data) {
            super(data);
        }
    }
}
