/*
 * Queries the external image and video tables separately, each sorted by date added descending and
 * cut to count rows. It merges the two lists, sorts them newest first and trims the result to
 * count. Each row becomes an immutable MediaItem read from the cursor by column position, so the
 * projection arrays and the indexes in the MediaItem constructor have to stay in step.
 */
package ru.pelraro.filemanager.thumbsource;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The newest pictures and videos of the device's media store, newest first.
 */
public class MediaStoreThumbnails {

    /**
     * Column positions matter: 0 id, 1 title, 2 file path, 3 width, 4 height, 5 orientation, 6
     * date added, 7 date modified.
     */
    private static final String[] IMAGE_PROJECTION = {
            MediaStore.Images.Media._ID, MediaStore.Images.Media.TITLE, MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT, MediaStore.Images.Media.ORIENTATION,
            MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.DATE_MODIFIED
    };
    /**
     * Same layout as the image projection, except that position 5 holds the duration.
     */
    private static final String[] VIDEO_PROJECTION = {
            MediaStore.Video.Media._ID, MediaStore.Video.Media.TITLE, MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.WIDTH, MediaStore.Video.Media.HEIGHT, MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.DATE_ADDED, MediaStore.Video.Media.DATE_MODIFIED
    };

    private final ContentResolver mResolver;

    public MediaStoreThumbnails(Context context) {
        mResolver = context.getApplicationContext().getContentResolver();
    }

    /**
     * At most count items of both kinds together; a store that can't be read gives none of its
     * kind.
     */
    public List<ThumbnailSource> getThumbnails(int count) {
        List<ThumbnailSource> result = new ArrayList<>();
        // Each query can return up to count items, so the merged list holds up to twice count
        // before trimming.
        result.addAll(query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_PROJECTION, count, false));
        result.addAll(query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, VIDEO_PROJECTION, count, true));
        Collections.sort(result, new Comparator<ThumbnailSource>() {
            @Override
            public int compare(ThumbnailSource a, ThumbnailSource b) {
                // The arguments are reversed to sort descending; Long.compare avoids the overflow
                // that subtraction could cause.
                return Long.compare(b.getDateAdded(), a.getDateAdded());
            }
        });
        // With count 10, 7 images and 6 videos, the 10 newest of the 13 are kept; the sublist is
        // copied so the result is not a view of the larger list.
        return result.size() > count ? new ArrayList<>(result.subList(0, count)) : result;
    }

    private List<ThumbnailSource> query(Uri uri, String[] projection, int count, boolean video) {
        List<ThumbnailSource> items = new ArrayList<>();
        Cursor cursor;
        try {
            // A SecurityException, such as a missing storage permission, leaves this kind with no
            // items.
            cursor = mResolver.query(uri, projection, null, null, MediaStore.MediaColumns.DATE_ADDED + " DESC");
        } catch (SecurityException e) {
            return items;
        }
        // The resolver can return null, for example when the provider is unavailable.
        if (cursor == null) {
            return items;
        }
        try {
            // Reading stops once count items are kept; rows without a file path are skipped and
            // don't count toward it.
            while (cursor.moveToNext() && items.size() < count) {
                if (cursor.getString(2) != null) {
                    items.add(new MediaItem(cursor, video));
                }
            }
        } finally {
            // The cursor is closed even if building an item throws.
            cursor.close();
        }
        return items;
    }

    private static class MediaItem implements ThumbnailSource {

        private final long mId;
        private final String mTitle;
        private final Uri mUri;
        private final Point mSize;
        private final int mRotation;
        private final long mDateAdded;
        private final long mDateModified;
        private final long mDuration;
        private final boolean mVideo;

        /**
         * Reads the cursor's current row, which must have a non-null path in column 2.
         */
        MediaItem(Cursor cursor, boolean video) {
            mId = cursor.getLong(0);
            mTitle = cursor.getString(1);
            mUri = Uri.fromFile(new File(cursor.getString(2)));
            int width = cursor.getInt(3);
            int height = cursor.getInt(4);
            // A zero or unknown dimension leaves the size null.
            mSize = width > 0 && height > 0 ? new Point(width, height) : null;
            mVideo = video;
            // The sixth column is the orientation of a picture and the length of a video.
            mRotation = video ? 0 : cursor.getInt(5);
            // -1 stands for no duration on a picture.
            mDuration = video ? cursor.getLong(5) : -1;
            mDateAdded = cursor.getLong(6);
            mDateModified = cursor.getLong(7);
        }

        @Override
        public long getId() {
            return mId;
        }

        @Override
        public String getTitle() {
            return mTitle;
        }

        @Nullable
        @Override
        public Point getSize() {
            // Returns a copy, because Point is mutable.
            return mSize == null ? null : new Point(mSize);
        }

        @Override
        public Uri getUri() {
            return mUri;
        }

        @Override
        public int getRotation() {
            return mRotation;
        }

        @Override
        public long getDateAdded() {
            return mDateAdded;
        }

        @Override
        public long getDateModified() {
            return mDateModified;
        }

        @Nullable
        @Override
        public ThumbnailVideoInfo getVideoInfo() {
            // Only videos have video info, and decode checks for it to choose the frame-thumbnail
            // path; its single method returns the value read from column 5.
            return !mVideo ? null : new ThumbnailVideoInfo() {
                @Override
                public long getDateTaken() {
                    return mDuration;
                }
            };
        }
    }
}
