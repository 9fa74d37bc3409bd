package ru.pelraro.filemanager.thumbnail;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * A loaded thumbnail with the rotation (degrees clockwise, from the picture's EXIF data) it must
 * be shown with; the bitmap itself is not rotated.
 */
public class ThumbnailDrawable extends BitmapDrawable {

    private final int mOrientation;

    public ThumbnailDrawable(Resources resources, Bitmap bitmap, int orientation) {
        super(resources, bitmap);
        mOrientation = orientation;
    }

    public int getOrientation() {
        return mOrientation;
    }
}
