package ru.pelraro.fragments;

/**
 * Told once for each list item (by its id) that has stayed on screen long enough to count as seen.
 */
public interface ScrollTrackingListener {

    void onItemShown(long viewKey);
}
