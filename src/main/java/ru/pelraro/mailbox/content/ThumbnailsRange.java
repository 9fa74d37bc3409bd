/*
 * Holds a thumbnail list with a start and a stop position. The factory `of` creates it, and
 * `from`, `to` or `only` set the positions by chaining; both positions stay zero until set.
 * Equality and hash code cover the list and both positions.
 */
package ru.pelraro.mailbox.content;

import android.support.annotation.NonNull;

import java.util.List;

import ru.pelraro.fragments.mailbox.newmail.filepicker.ThumbnailViewModel;

public class ThumbnailsRange {

    private List<ThumbnailViewModel> mThumbnails;
    private int mStart;
    private int mStop;

    public static ThumbnailsRange of(List<ThumbnailViewModel> thumbnails) {
        return new ThumbnailsRange(thumbnails);
    }

    private ThumbnailsRange(@NonNull List<ThumbnailViewModel> thumbnails) {
        mThumbnails = thumbnails;
    }

    public List<ThumbnailViewModel> getThumbnails() {
        return mThumbnails;
    }

    public int getStartPosition() {
        return mStart;
    }

    public int getStopPosition() {
        return mStop;
    }

    public ThumbnailsRange from(int start) {
        mStart = start;
        return this;
    }

    public ThumbnailsRange to(int stop) {
        mStop = stop;
        return this;
    }

    /**
     * Selects a single item: `only(3)` gives start 3 and stop 4, so the stop is one past the
     * selected position.
     */
    public ThumbnailsRange only(int position) {
        mStart = position;
        mStop = position + 1;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ThumbnailsRange that = (ThumbnailsRange) o;

        if (mStart != that.mStart) {
            return false;
        }
        if (mStop != that.mStop) {
            return false;
        }
        return mThumbnails != null ? mThumbnails.equals(that.mThumbnails) : that.mThumbnails == null;

    }

    /**
     * The positions are mutable and part of the hash, so changing them after storing the object in
     * a hash-based set or map means it can no longer be found there.
     */
    @Override
    public int hashCode() {
        int result = mThumbnails != null ? mThumbnails.hashCode() : 0;
        result = 31 * result + mStart;
        result = 31 * result + mStop;
        return result;
    }
}
