package ru.pelraro.filemanager.loaders;

import android.view.View;

import ru.pelraro.filemanager.thumbsource.ThumbnailSource;
import ru.pelraro.fragments.mailbox.newmail.filepicker.ThumbnailCache;

/**
 * Decodes thumbnails of media items off the main thread and hands them to a listener on it.
 */
public interface AsyncThumbnailLoader {

    void setCache(ThumbnailCache cache);

    /**
     * @param delayMillis how long to wait before decoding, so a fast scroll can skip rows.
     */
    <T extends View> void load(ThumbnailSource source, T view, int width, int height,
                               ThumbnailLoadListener<T> listener, long delayMillis);
}
