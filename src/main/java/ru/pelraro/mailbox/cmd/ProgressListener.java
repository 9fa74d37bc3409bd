package ru.pelraro.mailbox.cmd;

/**
 * Hears the progress of a running operation.
 */
public interface ProgressListener<T> {
    void updateProgress(T progress);
}
