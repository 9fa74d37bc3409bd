/*
 * Loads one image through Glide on the "NETWORK" executor and wraps the bitmap in a BitmapDrawable
 * built with the app resources. Params come from a builder that fixes the URL and can set target
 * bounds and a Referer header; the Downloader enum holds the fetch strategy, with COMMON as the
 * default. Any exception during the load is logged and turned into a result with a null drawable,
 * so callers check getDrawable() instead of catching.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Downloads an image on the "NETWORK" executor and decodes it, scaled down to fit the size asked
 * for (or at its own size). The result holds a null drawable when the image could not be loaded.
 */
@LogConfig(logLevel = Level.D, logTag = "LoadImageCommand")
public class LoadImageCommand extends Command<LoadImageCommand.LoadImageParams, LoadImageCommand.LoadImageResult> {

    private static final Log LOG = Log.getLog(LoadImageCommand.class);

    private final Context mContext;
    private final Downloader mDownloader;

    public LoadImageCommand(Context context, LoadImageParams params) {
        this(context, Downloader.COMMON, params);
    }

    public LoadImageCommand(Context context, Downloader downloader, LoadImageParams params) {
        super(params);
        // Prefers the application context so a queued load holds no activity; the given context is
        // the fallback when none is returned.
        mContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
        mDownloader = downloader;
    }

    @Nullable
    @Override
    protected LoadImageResult onExecute(CommandExecutors executors) {
        try {
            return new LoadImageResult(new BitmapDrawable(mContext.getResources(), mDownloader.load(mContext, getParams())));
        } catch (Exception e) {
            // Any failure, including a Glide load error or an interrupted wait, ends here with a
            // null drawable instead of propagating.
            LOG.w("Cannot load image " + getParams().mUrl, e);
            return new LoadImageResult(null);
        }
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandExecutors executors) {
        return executors.getSingleCommandExecutor("NETWORK");
    }

    /**
     * How the image bytes are fetched.
     */
    public enum Downloader {
        /**
         * Plain GET of the url, with the Referer header when one is given.
         */
        COMMON {
            @Override
            Bitmap load(Context context, LoadImageParams params) throws Exception {
                LazyHeaders.Builder headers = new LazyHeaders.Builder();
                if (!TextUtils.isEmpty(params.mReferer)) {
                    headers.addHeader("Referer", params.mReferer);
                }
                // A width or height of zero or less, the builder default when setSize is never
                // called, becomes Target.SIZE_ORIGINAL, so that side keeps the image's own size;
                // e.g. setSize(200, 0) requests width 200 and the original height.
                int width = params.mWidth > 0 ? params.mWidth : Target.SIZE_ORIGINAL;
                int height = params.mHeight > 0 ? params.mHeight : Target.SIZE_ORIGINAL;
                // CENTER_INSIDE downsampling keeps the aspect ratio and scales the image down to
                // fit inside the bounds; get() blocks the calling thread until the bitmap is
                // decoded or the load fails.
                return Glide.with(context).asBitmap().load(new GlideUrl(params.mUrl, headers.build()))
                        .apply(RequestOptions.downsampleOf(DownsampleStrategy.CENTER_INSIDE))
                        .submit(width, height).get();
            }
        };

        abstract Bitmap load(Context context, LoadImageParams params) throws Exception;
    }

    /**
     * Immutable snapshot of the builder's values; only the builder can create it, through the
     * private constructor.
     */
    public static class LoadImageParams {
        private final String mUrl;
        private final int mWidth;
        private final int mHeight;
        @Nullable
        private final String mReferer;

        private LoadImageParams(Builder builder) {
            mUrl = builder.mUrl;
            mWidth = builder.mWidth;
            mHeight = builder.mHeight;
            mReferer = builder.mReferer;
        }

        public static class Builder {
            private final String mUrl;
            private int mWidth;
            private int mHeight;
            private String mReferer;

            public Builder(String url) {
                mUrl = url;
            }

            /**
             * The bounds the image is scaled down to fit; unset means its own size.
             */
            public Builder setSize(int width, int height) {
                mWidth = width;
                mHeight = height;
                return this;
            }

            public Builder setReferer(String referer) {
                mReferer = referer;
                return this;
            }

            public LoadImageParams build(Context context) {
                return new LoadImageParams(this);
            }
        }
    }

    /**
     * Holds the decoded drawable, or null when the load failed.
     */
    public static class LoadImageResult {
        @Nullable
        private final BitmapDrawable mDrawable;

        public LoadImageResult(@Nullable BitmapDrawable drawable) {
            mDrawable = drawable;
        }

        @Nullable
        public BitmapDrawable getDrawable() {
            return mDrawable;
        }
    }
}
