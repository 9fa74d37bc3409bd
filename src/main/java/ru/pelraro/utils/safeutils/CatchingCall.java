/*
 * Wraps a Callable so that call() never throws an Exception: it runs the callable and returns its
 * result or the value fixed by onSuccess. On failure it logs the exception and returns what the
 * error callback makes of it, or null. onError and onSuccess return this, so they chain before
 * call(), and the callable runs anew on each call().
 */
package ru.pelraro.utils.safeutils;

import java.util.concurrent.Callable;

import ru.pelraro.util.log.Log;

/**
 * SafeCall over a Callable: any exception is logged and handed to the error callback (null
 * without one).
 */
class CatchingCall<T> implements SafeCall<T> {

    private static final Log LOG = Log.getLog(CatchingCall.class);

    private final Callable<T> mCallable;
    private Callback<Throwable, T> mErrorCallback;
    private boolean mHasSuccessValue;
    private T mSuccessValue;

    CatchingCall(Callable<T> callable) {
        mCallable = callable;
    }

    @Override
    public T call() {
        try {
            T result = mCallable.call();
            // The callable still runs for its effects even when onSuccess has fixed the value; its
            // own result is then dropped.
            return mHasSuccessValue ? mSuccessValue : result;
        } catch (Exception e) {
            LOG.w("Safe call failed", e);
            return mErrorCallback == null ? null : mErrorCallback.call(e);
        }
    }

    @Override
    public SafeCall<T> onError(Callback<Throwable, T> callback) {
        mErrorCallback = callback;
        return this;
    }

    @Override
    public SafeCall<T> onSuccess(T value) {
        mSuccessValue = value;
        mHasSuccessValue = true;
        return this;
    }
}
