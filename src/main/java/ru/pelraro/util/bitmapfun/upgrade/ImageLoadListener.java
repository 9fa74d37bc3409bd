package ru.pelraro.util.bitmapfun.upgrade;

import android.support.annotation.Nullable;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import ru.pelraro.filemanager.thumbnail.ThumbnailDrawable;

/**
 * Shows a thumbnail load. Holds its view weakly, so a pending load keeps no dead row alive; told on
 * the main thread. A failed load takes the placeholder away.
 */
public abstract class ImageLoadListener {

    private final WeakReference<ImageView> mImageViewRef;

    public ImageLoadListener(ImageView imageView) {
        mImageViewRef = new WeakReference<>(imageView);
    }

    @Nullable
    public ImageView getImageView() {
        return mImageViewRef.get();
    }

    public abstract void onLoadingStarted(LoadingImages.PlaceholderDrawable drawable);

    public abstract void onImageLoaded(ThumbnailDrawable drawable);
}
