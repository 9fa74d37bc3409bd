/*
 * Abstract registry of image loaders: one per account login, a shared loader and a default loader,
 * plus bulk operations and an image-file store. Callers get the instance through the Locator,
 * keyed by this abstract class, so they never name the implementation.
 */
package ru.pelraro;

import android.content.Context;

import ru.pelraro.util.bitmapfun.upgrade.ImageCache;
import ru.pelraro.util.bitmapfun.upgrade.ImageLoader;
import ru.pelraro.util.bitmapfun.upgrade.ImageRequest;
import ru.pelraro.util.bitmapfun.upgrade.SharedImageLoader;
import ru.pelraro.utils.Locator;

public abstract class ImageLoaderRepository {

    public static ImageLoaderRepository from(Context context) {
        return Locator.from(context).locate(ImageLoaderRepository.class);
    }

    public abstract ImageLoader getCacheForLogin(String login);
    public abstract SharedImageLoader getSharedCache();
    public abstract ImageLoader getDefaultCache();
    public abstract ImageRequest getImageRequest(String sendFromEmail);
    public abstract ImageLoader removeCache(String login);
    public abstract void clearAll();
    public abstract void startAll();
    public abstract long getTotalSize();
    public abstract void cancelAll();
    public abstract ImageCache getImageFileStore();
}
