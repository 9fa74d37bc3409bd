package ru.pelraro.fragments;

/**
 * Told when a banner has been on screen long enough to count as shown.
 */
public interface BannerTrackingListener {

    void trackBannerById(long id);
}
