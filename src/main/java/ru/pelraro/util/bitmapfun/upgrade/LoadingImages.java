package ru.pelraro.util.bitmapfun.upgrade;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * Drawables shown while images load.
 */
public final class LoadingImages {

    private LoadingImages() {
    }

    /**
     * The loader's placeholder image, shown until a thumbnail arrives.
     */
    public static class PlaceholderDrawable extends BitmapDrawable {

        public PlaceholderDrawable(Resources resources, Bitmap bitmap) {
            super(resources, bitmap);
        }
    }
}
