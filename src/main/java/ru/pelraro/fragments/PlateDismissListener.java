/*
 * Single callback interface notified once a plate has been dismissed.
 */
package ru.pelraro.fragments;

public interface PlateDismissListener {
    void onDismissed();
}
