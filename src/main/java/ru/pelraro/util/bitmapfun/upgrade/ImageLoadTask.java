package ru.pelraro.util.bitmapfun.upgrade;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * One load into an image view: shows the fallback bitmap while loading, the loaded image after,
 * and the empty bitmap when there is nothing to show.
 */
public class ImageLoadTask {

    private final ImageView mImageView;
    private final Bitmap mLoadingBitmap;
    private final Bitmap mEmptyBitmap;

    public ImageLoadTask(ImageView imageView, Bitmap loadingBitmap, Bitmap emptyBitmap) {
        mImageView = imageView;
        mLoadingBitmap = loadingBitmap;
        mEmptyBitmap = emptyBitmap;
    }

    public ImageView getImageView() {
        return mImageView;
    }

    /**
     * What the view shows until the load ends.
     */
    public Bitmap getFallbackBitmap() {
        return mLoadingBitmap;
    }

    public Bitmap getEmptyBitmap() {
        return mEmptyBitmap;
    }

    /**
     * Whether the loaded image may be kept in the memory cache.
     */
    protected boolean isCacheable() {
        return true;
    }
}
