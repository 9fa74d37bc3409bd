package ru.pelraro.util.bitmapfun.upgrade;

import android.graphics.Bitmap;
import android.support.annotation.DrawableRes;
import android.widget.ImageView;

/**
 * Shows a load in an image view: the placeholder (if one is set) while loading, then the image.
 * A failed load leaves the placeholder.
 */
public class ImageViewTarget {

    private final ImageView mImageView;
    @DrawableRes
    private int mPlaceholder;

    public ImageViewTarget(ImageView imageView) {
        mImageView = imageView;
    }

    public void setPlaceholder(@DrawableRes int placeholder) {
        mPlaceholder = placeholder;
    }

    public ImageView getImageView() {
        return mImageView;
    }

    void onLoadingStarted() {
        if (mPlaceholder != 0) {
            mImageView.setImageResource(mPlaceholder);
        } else {
            mImageView.setImageDrawable(null);
        }
    }

    void onLoaded(Bitmap bitmap) {
        mImageView.setImageBitmap(bitmap);
    }

    void onFailed() {
    }
}
