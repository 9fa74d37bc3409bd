package ru.pelraro.auth.request;

/**
 * What the sign-in progress shows while the server is awaited; each step lasts its timeout (in
 * seconds), then the next one is shown. The last step has no next one and waits until the end.
 */
public enum ProgressStep {
    CONNECTING(5),
    AUTHORIZING(10),
    LOADING(20);

    private final int mTimeout;

    ProgressStep(int timeout) {
        mTimeout = timeout;
    }

    public int getTimeout() {
        return mTimeout;
    }

    public ProgressStep getNextStep() {
        switch (this) {
            case CONNECTING:
                return AUTHORIZING;
            case AUTHORIZING:
                return LOADING;
            default:
                return null;
        }
    }
}
