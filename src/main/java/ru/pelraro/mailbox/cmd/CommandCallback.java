package ru.pelraro.mailbox.cmd;

/**
 * Observer that only needs to know the command has ended, whatever the outcome.
 */
public abstract class CommandCallback<T> implements CommandFuture.CommandObserver<T> {

    public abstract void onComplete();

    @Override
    public void onDone(T result) {
        onComplete();
    }

    @Override
    public void onCancelled() {
        onComplete();
    }

    @Override
    public void onError(Exception e) {
        onComplete();
    }
}
