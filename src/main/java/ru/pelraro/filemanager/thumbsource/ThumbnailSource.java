package ru.pelraro.filemanager.thumbsource;

import android.graphics.Point;
import android.net.Uri;
import android.support.annotation.Nullable;

/**
 * A picture or video on the device that the file picker shows as a thumbnail.
 */
public interface ThumbnailSource {

    long getId();

    String getTitle();

    /**
     * Width and height as stored, before rotation; null when unknown.
     */
    @Nullable
    Point getSize();

    Uri getUri();

    int getRotation();

    long getDateAdded();

    long getDateModified();

    /**
     * Null for a picture.
     */
    @Nullable
    ThumbnailVideoInfo getVideoInfo();

    interface ThumbnailVideoInfo {

        /**
         * The video's length in milliseconds.
         */
        long getDateTaken();
    }
}
