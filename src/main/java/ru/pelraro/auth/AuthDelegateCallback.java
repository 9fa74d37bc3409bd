package ru.pelraro.auth;

/**
 * Host of an auth delegate: gets its messages and tells the account type being signed in.
 */
public interface AuthDelegateCallback extends MessageListener {
    String getAccountType();
}
