/*
 * Receives progress as an int and a final completion call.
 */
package ru.pelraro.mailapp;

public interface StateListener {
    void onProgress(int progress);
    void onFinished();
}
