package ru.pelraro.mailbox.content;

/**
 * A callback that hands every result to one listener: the one getCallHandler returns at the
 * moment the result arrives (it may be null once the listener's owner is gone).
 */
public abstract class SimpleCallback<T> implements DataManager.Callback<T> {

    protected abstract T getCallHandler();

    @Override
    public void handle(DataManager.Call<T> onResult) {
        T handler = getCallHandler();
        if (handler != null) {
            onResult.call(handler);
        }
    }
}
