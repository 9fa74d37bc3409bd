package ru.pelraro.mailapp;

/**
 * Login screen callbacks with a completion hook.
 */
public interface LoginCallbacks extends LoginScreen {
    interface LoginCallbacksListener extends LoginScreenListener {
        void onDone();
    }
}
