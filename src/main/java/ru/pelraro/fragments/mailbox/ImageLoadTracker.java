/*
 * Preloads a batch of image URLs into Glide's disk cache and reports once: success when every
 * request has succeeded, failure on the first request that fails. Each request gets its own
 * GlideListener, which reaches the tracker through a weak reference and updates the shared
 * pendingCount that loadImages sets to the batch size and a failure resets to -1.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public class ImageLoadTracker {

    public interface Callback {
        void onImagesLoaded();

        void onImagesFailed();
    }

    /**
     * -1 before any batch and after a failure; during a batch, the number of requests still
     * awaited.
     */
    private int pendingCount = -1;
    private final Context context;
    @Nullable
    private Callback callback;

    public ImageLoadTracker(Context context) {
        this.context = context;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void loadImages(String... urls) {
        // A call with no URLs sets the count to 0 and starts nothing, so neither callback fires.
        pendingCount = urls.length;
        for (String url : urls) {
            loadImage(url);
        }
    }

    private void loadImage(String url) {
        GlideListener glideListener = new GlideListener(this);
        // Results go to the disk cache only, memory caching is skipped, and preload fetches
        // without a target view.
        Glide.with(context)
                .load(url)
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL).skipMemoryCache(true))
                .listener(glideListener)
                .preload();
    }

    private void notifySuccess() {
        if (callback != null) {
            callback.onImagesLoaded();
        }
    }

    private void notifyFailure() {
        if (callback != null) {
            callback.onImagesFailed();
        }
    }

    private void decrementCount() {
        pendingCount--;
    }

    private boolean isLastPending() {
        return pendingCount == 1;
    }

    private void resetCount() {
        pendingCount = -1;
    }

    private static class GlideListener implements RequestListener<Drawable> {

        private final Reference<ImageLoadTracker> ref;

        GlideListener(ImageLoadTracker imageLoadTracker) {
            ref = new WeakReference<ImageLoadTracker>(imageLoadTracker);
        }

        @Override
        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
            ImageLoadTracker imageLoadTracker = ref.get();
            // Only the first failure of a batch reports; it resets the count to -1, so later
            // failures fail this check.
            if (imageLoadTracker != null && imageLoadTracker.pendingCount > 0) {
                imageLoadTracker.resetCount();
                imageLoadTracker.notifyFailure();
            }
            return false;
        }

        @Override
        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                       DataSource dataSource, boolean isFirstResource) {
            ImageLoadTracker imageLoadTracker = ref.get();
            if (imageLoadTracker != null) {
                // Success fires on the last awaited result instead of decrementing. Example: three
                // URLs go 3 to 2 to 1, and the third ready call sees 1 and notifies.
                if (imageLoadTracker.isLastPending()) {
                    imageLoadTracker.notifySuccess();
                } else {
                    imageLoadTracker.decrementCount();
                }
            }
            return false;
        }

    }

}
