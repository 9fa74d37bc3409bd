package ru.pelraro.mailbox.arbiter;

import ru.pelraro.mailbox.cmd.CommandFuture;

/**
 * Observer that needs only the result: cancellation and errors are ignored unless overridden.
 */
public abstract class ArbiterCallback<T> implements CommandFuture.CommandObserver<T> {

    @Override
    public void onCancelled() {
    }

    @Override
    public void onError(Exception e) {
    }
}
