package ru.pelraro.fragments.mailbox.newmail.filepicker;

import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.support.v4.util.LruCache;

import ru.pelraro.filemanager.thumbsource.ThumbnailSource;
import ru.pelraro.util.bitmapfun.upgrade.ImageCache;

/**
 * Memory cache of decoded picker thumbnails over a shared bitmap storage. Entries are keyed by
 * the media item and the size it was decoded for, so one item shown at two sizes is kept twice.
 */
public class ThumbnailCache {

    private final LruCache<String, Bitmap> mStorage;

    public ThumbnailCache(LruCache<String, Bitmap> storage) {
        mStorage = storage;
    }

    /**
     * Keeps the thumbnails in the memory part of the image cache.
     */
    public ThumbnailCache(ImageCache imageCache) {
        this(imageCache.getBitmapCache());
    }

    @Nullable
    public Bitmap get(ThumbnailSource source, int width, int height) {
        return mStorage.get(key(source, width, height));
    }

    public void put(ThumbnailSource source, int width, int height, Bitmap bitmap) {
        mStorage.put(key(source, width, height), bitmap);
    }

    private static String key(ThumbnailSource source, int width, int height) {
        return "thumb_" + source.getId() + "_" + source.getUri() + "_" + width + "x" + height;
    }
}
