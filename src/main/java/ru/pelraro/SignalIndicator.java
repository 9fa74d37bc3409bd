package ru.pelraro;

/**
 * Shows the connection quality one manager reports; released once detached from it.
 */
public interface SignalIndicator extends ConnectionClassManager.ConnectionClassListener {

    void release();
}
