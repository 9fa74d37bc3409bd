/*
 * Gives a thumbnail from the optional cache at once, on the caller's thread. Otherwise it
 * schedules a decode on a single background thread after the given delay, stores the result in the
 * cache and posts it to the main looper. Each view's latest requested item id is recorded in a
 * weak map first, and a posted result is delivered only if the view still maps to that id. load
 * must run on the main thread, since it writes the map that delivery reads. Pictures are decoded
 * twice, once for bounds to pick a power-of-two sample size and once for pixels, and are rotated
 * when the source gives a rotation.
 */
package ru.pelraro.filemanager.loaders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import ru.pelraro.filemanager.thumbsource.ThumbnailSource;
import ru.pelraro.fragments.mailbox.newmail.filepicker.ThumbnailCache;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Decodes on one background thread: videos through their frame thumbnail, pictures scaled down to
 * the requested size and turned by their rotation. A view that was given another item before its
 * decode finished does not receive the stale bitmap.
 */
@LogConfig(logLevel = Level.D, logTag = "AsyncThumbnailLoader")
public class AsyncThumbnailLoaderImpl implements AsyncThumbnailLoader {

    private static final Log LOG = Log.getLog(AsyncThumbnailLoaderImpl.class);

    private final Context mContext;
    /**
     * One worker thread, so decodes run one at a time in the order of their scheduled times.
     */
    private final ScheduledExecutorService mExecutor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Posts finished decodes back to the main thread, where the request map is read.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * The item each view was last asked to show; touched on the main thread only.
     */
    private final Map<View, Long> mRequests = new WeakHashMap<>();
    /**
     * Volatile because the worker reads it while setCache may replace it; each use copies it to a
     * local first, so one null check covers that use.
     */
    @Nullable
    private volatile ThumbnailCache mCache;

    private AsyncThumbnailLoaderImpl(Context context) {
        // The application context is kept, so the loader holds no reference to an activity.
        mContext = context.getApplicationContext();
    }

    public static AsyncThumbnailLoader create(Context context) {
        return new AsyncThumbnailLoaderImpl(context);
    }

    @Override
    public void setCache(ThumbnailCache cache) {
        mCache = cache;
    }

    @Override
    public <T extends View> void load(final ThumbnailSource source, final T view, final int width, final int height,
                                      final ThumbnailLoadListener<T> listener, long delayMillis) {
        // Boxed so that the delivery check can compare it with the map entry through equals.
        final Long requestId = source.getId();
        // Recorded even on a cache hit, so a decode still pending for an earlier item in this view
        // is discarded.
        mRequests.put(view, requestId);
        ThumbnailCache cache = mCache;
        // Cache hits reach the listener synchronously, before load returns.
        Bitmap cached = cache == null ? null : cache.get(source, width, height);
        if (cached != null) {
            listener.onImageLoaded(new BitmapDrawable(mContext.getResources(), cached), source, view);
            return;
        }
        // A negative delay is clamped to zero.
        mExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decode(source, width, height);
                ThumbnailCache cache = mCache;
                // Only successful decodes go into the cache.
                if (bitmap != null && cache != null) {
                    cache.put(source, width, height, bitmap);
                }
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // If the view was since given another id, or the map no longer holds it,
                        // the result is dropped. For example, a row asked for id 5 and then id 9;
                        // the id-5 result finds 9 and is skipped.
                        if (!requestId.equals(mRequests.get(view))) {
                            return;
                        }
                        // A failed decode still reaches the listener, as a drawable without a bitmap.
                        listener.onImageLoaded(new BitmapDrawable(mContext.getResources(), bitmap), source, view);
                    }
                });
            }
        }, Math.max(0L, delayMillis), TimeUnit.MILLISECONDS);
    }

    @Nullable
    private Bitmap decode(ThumbnailSource source, int width, int height) {
        String path = source.getUri() == null ? null : source.getUri().getPath();
        // With no URI or no path there is nothing to decode.
        if (path == null) {
            return null;
        }
        try {
            if (source.getVideoInfo() != null) {
                // Videos use the platform's frame thumbnail at mini size, so the requested width
                // and height don't apply.
                return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels
            // are allocated.
            BitmapFactory.decodeFile(path, options);
            options.inSampleSize = sampleSize(options.outWidth, options.outHeight, width, height);
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            // A failed decode, or a rotation of 0, returns the bitmap as it is.
            if (bitmap == null || source.getRotation() == 0) {
                return bitmap;
            }
            Matrix matrix = new Matrix();
            matrix.postRotate(source.getRotation());
            // createBitmap with the rotation matrix makes a new, filtered, rotated copy.
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (RuntimeException | OutOfMemoryError e) {
            // Decode errors and out-of-memory errors are logged and become a null bitmap.
            LOG.w("Cannot decode thumbnail " + path, e);
            return null;
        }
    }

    /**
     * The largest power of two that keeps both sides at least as large as requested.
     */
    static int sampleSize(int outWidth, int outHeight, int width, int height) {
        // For a 4000x3000 picture asked at 300x300, the sample doubles to 2, 4 and 8, giving
        // 500x375; 16 would give 250, so 8 is returned. A requested side of zero or less, or
        // unknown bounds, keeps 1.
        int sample = 1;
        if (width <= 0 || height <= 0) {
            return sample;
        }
        while (outWidth / (sample * 2) >= width && outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        return sample;
    }
}
