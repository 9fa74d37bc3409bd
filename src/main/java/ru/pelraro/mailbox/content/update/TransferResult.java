package ru.pelraro.mailbox.content.update;

/**
 * The outcome of a Transfer: Ok, or Failed with the error that stopped it.
 */
public abstract class TransferResult {

    public static boolean isOk(TransferResult result) {
        return result instanceof Ok;
    }

    public static class Ok extends TransferResult {
    }

    public static class Failed extends TransferResult {

        private final Exception mError;

        public Failed(Exception error) {
            mError = error;
        }

        public Exception getError() {
            return mError;
        }
    }
}
