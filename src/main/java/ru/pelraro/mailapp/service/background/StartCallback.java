package ru.pelraro.mailapp.service.background;

/**
 * Told when a background service start has been handed to the system (or has failed).
 */
public interface StartCallback {
    void onComplete();
}
