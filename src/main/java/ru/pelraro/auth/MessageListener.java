package ru.pelraro.auth;

/**
 * Receives messages from the login screens.
 */
public interface MessageListener {
    void onMessageHandle(Message message);
}
