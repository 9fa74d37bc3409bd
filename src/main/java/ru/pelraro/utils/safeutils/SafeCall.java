package ru.pelraro.utils.safeutils;

/**
 * A deferred call that does not throw: nothing runs until {@link #call()}.
 */
public interface SafeCall<T> {

    /**
     * Runs the call; on failure returns what the error callback makes of the error.
     */
    T call();

    SafeCall<T> onError(Callback<Throwable, T> callback);

    /**
     * The value to return instead of the result when the call succeeds.
     */
    SafeCall<T> onSuccess(T value);

    default SafeCall<T> withDefault(final T value) {
        return onError(new Callback<Throwable, T>() {
            @Override
            public T call(Throwable error) {
                return value;
            }
        });
    }
}
