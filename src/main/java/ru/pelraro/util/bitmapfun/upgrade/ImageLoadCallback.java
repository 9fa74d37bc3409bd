package ru.pelraro.util.bitmapfun.upgrade;

/**
 * Told on the main thread how a load into a target ended.
 */
public interface ImageLoadCallback {

    void onImageLoaded(String url);

    void onImageLoadFailed(String url);
}
