package ru.pelraro.mailapp;

/**
 * A login screen that reports to a LoginCallbacksListener.
 */
public interface LoginCallbacks extends LoginScreen {
}
