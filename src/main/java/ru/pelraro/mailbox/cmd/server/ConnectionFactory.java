package ru.pelraro.mailbox.cmd.server;

/**
 * Turns one network response into the command status, telling the delegate what it found.
 */
public abstract class ConnectionFactory {

    private final NetworkCommand.NetworkResponse mResponse;
    private final NetworkCommand.ResponseDelegate mDelegate;

    public ConnectionFactory(NetworkCommand.NetworkResponse response, NetworkCommand.ResponseDelegate delegate) {
        mResponse = response;
        mDelegate = delegate;
    }

    protected NetworkCommand.NetworkResponse getResponse() {
        return mResponse;
    }

    protected NetworkCommand.ResponseDelegate getDelegate() {
        return mDelegate;
    }

    public abstract CommandStatus<?> process();
}
