package ru.pelraro.mailapp;

/**
 * Listener of a login web screen that also hears of the receipt link a finished payment shows.
 */
public interface LoginCallbacksListener extends LoginScreen.LoginScreenListener {
    void openReceipt();
}
