package ru.pelraro.util.bitmapfun.upgrade;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.my.mail.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import ru.pelraro.filemanager.thumbnail.ThumbnailDrawable;
import ru.pelraro.mailbox.arbiter.ArbiterProvider;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandDescriptor;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.mailbox.cmd.CommandFuture;
import ru.pelraro.mailbox.cmd.DeleteFilesCommand;
import ru.pelraro.mailbox.cmd.Priority;
import ru.pelraro.mailbox.cmd.ThreadSchedulers;
import ru.pelraro.mailbox.cmd.server.PreferenceHostProvider;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Loads images of one login (or of no login, for the default cache): from the memory cache, else
 * from the disk cache ({@link ImageCache}), else from the network into the disk cache, decoded at
 * the size asked for. Loads run on the "IMAGE_LOADER" executor of the arbiter given to
 * {@link #startWork}; results are shown on the main thread, and only if the view has not been
 * given another load meanwhile.
 */
@LogConfig(logLevel = Level.D, logTag = "ImageLoader")
public class ImageLoader {

    private static final Log LOG = Log.getLog(ImageLoader.class);
    private static final String EXECUTOR_NAME = "IMAGE_LOADER";
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    /**
     * The key of the last load given to each view; touched on the main thread only.
     */
    private static final Map<ImageView, String> sViewKeys = new WeakHashMap<>();

    private final Context mContext;
    @Nullable
    private final String mLogin;
    private final LruCache<String, Loaded> mMemoryCache;
    private final Set<CommandFuture<?>> mPending = Collections.newSetFromMap(new ConcurrentHashMap<CommandFuture<?>, Boolean>());
    private volatile CommandExecutors mExecutors;
    private ImageCache mImageCache;
    private Bitmap mPlaceholderImage;
    private Bitmap mDefaultAvatar;

    public ImageLoader(Context context, @Nullable String login) {
        mContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
        mLogin = login;
        // An eighth of the heap in kilobytes, bitmaps weighed by their byte count.
        mMemoryCache = new LruCache<String, Loaded>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
            @Override
            protected int sizeOf(String key, Loaded loaded) {
                return Math.max(1, loaded.mBitmap.getByteCount() / 1024);
            }
        };
    }

    public void setCacheParams(ImageCache.DiskCacheParams params, Context context) {
        mImageCache = new ImageCache(params);
    }

    public void setPlaceholderImage(Bitmap placeholderImage) {
        mPlaceholderImage = placeholderImage;
    }

    public void setDefaultAvatar(Bitmap defaultAvatar) {
        mDefaultAvatar = defaultAvatar;
    }

    public Bitmap getPlaceholderImage() {
        return mPlaceholderImage;
    }

    public Bitmap getDefaultAvatar() {
        return mDefaultAvatar;
    }

    Context getContext() {
        return mContext;
    }

    public ImageCache getImageCache() {
        return mImageCache;
    }

    /**
     * Loads from here on run on the given arbiter.
     */
    public void startWork(Context context, CommandExecutors executors) {
        mExecutors = executors;
    }

    /**
     * Cancels the loads not finished yet; their views keep what they show.
     */
    public void cancelWork() {
        for (CommandFuture<?> future : mPending) {
            future.cancel(true);
        }
        mPending.clear();
    }

    public void clearCache() {
        mMemoryCache.evictAll();
        if (mImageCache != null) {
            mImageCache.clear();
        }
    }

    /**
     * Bytes held by the disk cache.
     */
    public long getCacheSize() {
        return mImageCache == null ? 0 : mImageCache.getSize();
    }

    /**
     * A command that deletes this loader's disk cache directory.
     */
    public Command<?, ?> createRemoveCommand(Context context) {
        mMemoryCache.evictAll();
        Set<File> files = Collections.singleton(mImageCache.getDirectory());
        return new DeleteFilesCommand(files);
    }

    public void addBitmapToCache(String key, BitmapDrawable drawable) {
        if (key != null && drawable != null && drawable.getBitmap() != null) {
            mMemoryCache.put(key, new Loaded(drawable.getBitmap(), 0));
        }
    }

    /**
     * The picture kept in memory under the key, or null; nothing is loaded.
     */
    @Nullable
    public BitmapDrawable loadDrawable(String key, Context context) {
        Loaded loaded = key == null ? null : mMemoryCache.get(key);
        return loaded == null ? null : new BitmapDrawable(context.getResources(), loaded.mBitmap);
    }

    /**
     * Loads the url into the target at the given height (0: the picture's own size); the callback
     * hears how it ended.
     */
    public void load(Context context, final ImageViewTarget target, final String url, int height,
                     @Nullable final ImageLoadCallback callback) {
        target.onLoadingStarted();
        load(target.getImageView(), new PreviewSource(url), 0, height, true, new Delivery() {
            @Override
            public void onLoaded(Loaded loaded) {
                target.onLoaded(loaded.mBitmap);
                if (callback != null) {
                    callback.onImageLoaded(url);
                }
            }

            @Override
            public void onFailed() {
                target.onFailed();
                if (callback != null) {
                    callback.onImageLoadFailed(url);
                }
            }
        });
    }

    /**
     * Loads the url into the task's view: the task's fallback bitmap meanwhile, its empty bitmap
     * when the url is null or the load fails.
     */
    public void load(final ImageLoadTask task, @Nullable String url, int size) {
        final ImageView imageView = task.getImageView();
        if (url == null) {
            sViewKeys.remove(imageView);
            imageView.setImageBitmap(task.getEmptyBitmap());
            return;
        }
        imageView.setImageBitmap(task.getFallbackBitmap());
        load(imageView, new PreviewSource(url), size, size, task.isCacheable(), new Delivery() {
            @Override
            public void onLoaded(Loaded loaded) {
                imageView.setImageBitmap(loaded.mBitmap);
            }

            @Override
            public void onFailed() {
                imageView.setImageBitmap(task.getEmptyBitmap());
            }
        });
    }

    /**
     * Thumbnail of a server url, at most width x height.
     */
    public void loadUrlThumbnail(String url, ImageLoadListener listener, int width, int height, Context context) {
        loadThumbnail(url, listener, width, height, context);
    }

    /**
     * Thumbnail of a remote attachment's url.
     */
    public void loadRemoteThumbnail(String uri, ImageLoadListener listener, int width, int height, Context context) {
        loadThumbnail(uri, listener, width, height, context);
    }

    /**
     * Thumbnail of a cloud file's content uri, read through the content resolver.
     */
    public void loadCloudThumbnail(String uri, ImageLoadListener listener, int width, int height, Context context) {
        loadThumbnail(uri, listener, width, height, context);
    }

    /**
     * Thumbnail of a local file, decoded in place (not copied into the cache).
     */
    public void loadFileThumbnail(String path, ImageLoadListener listener, int width, int height, Context context) {
        loadThumbnail(path, listener, width, height, context);
    }

    private void loadThumbnail(String url, final ImageLoadListener listener, int width, int height, Context context) {
        final Resources resources = context.getResources();
        listener.onLoadingStarted(new LoadingImages.PlaceholderDrawable(resources, mPlaceholderImage));
        load(listener.getImageView(), new PreviewSource(url), width, height, true, new Delivery() {
            @Override
            public void onLoaded(Loaded loaded) {
                listener.onImageLoaded(new ThumbnailDrawable(resources, loaded.mBitmap, loaded.mOrientation));
            }

            @Override
            public void onFailed() {
                // The placeholder goes, so the view shows what lies under it (a file's icon).
                ImageView view = listener.getImageView();
                if (view != null) {
                    view.setImageDrawable(null);
                }
            }
        });
    }

    private void load(@Nullable final ImageView view, final PreviewSource source, final int width, final int height,
                      final boolean cacheable, final Delivery delivery) {
        final String memoryKey = source.getKey() + "@" + width + "x" + height;
        Loaded cached = mMemoryCache.get(memoryKey);
        if (cached == null) {
            cached = mMemoryCache.get(source.getKey());
        }
        if (cached != null) {
            if (view != null) {
                sViewKeys.remove(view);
            }
            delivery.onLoaded(cached);
            return;
        }
        if (view != null) {
            sViewKeys.put(view, memoryKey);
        }
        final CommandFuture<Loaded> future = getExecutor().execute(new CommandDescriptor.DefaultCommandDescriptor(),
                Priority.MEDIUM, new Callable<Loaded>() {
                    @Override
                    public Loaded call() throws IOException {
                        return fetch(source, width, height);
                    }
                });
        mPending.add(future);
        future.observe(ThreadSchedulers.mainThread(), new CommandFuture.CommandObserver<Loaded>() {
            @Override
            public void onDone(Loaded loaded) {
                mPending.remove(future);
                if (loaded != null && cacheable) {
                    mMemoryCache.put(memoryKey, loaded);
                }
                // A view given another load meanwhile is left to that load.
                if (!isCurrent(view, memoryKey)) {
                    return;
                }
                if (loaded != null) {
                    delivery.onLoaded(loaded);
                } else {
                    delivery.onFailed();
                }
            }

            @Override
            public void onCancelled() {
                mPending.remove(future);
            }

            @Override
            public void onError(Exception e) {
                mPending.remove(future);
                LOG.w("Image load failed: " + source, e);
                if (isCurrent(view, memoryKey)) {
                    delivery.onFailed();
                }
            }
        });
    }

    /**
     * The view waits for no load any more: a load asked for it earlier leaves it as it is.
     */
    public static void forget(ImageView view) {
        sViewKeys.remove(view);
    }

    /**
     * Whether the view still waits for this load (a view-less load always does); forgets it if so.
     */
    private static boolean isCurrent(@Nullable ImageView view, String key) {
        if (view == null) {
            return true;
        }
        if (!key.equals(sViewKeys.get(view))) {
            return false;
        }
        sViewKeys.remove(view);
        return true;
    }

    private CommandExecutor getExecutor() {
        CommandExecutors executors = mExecutors;
        if (executors == null) {
            executors = ArbiterProvider.getArbiter(mContext);
            mExecutors = executors;
        }
        return executors.getSingleCommandExecutor(EXECUTOR_NAME);
    }

    /**
     * Runs on the loader executor: a local path (no scheme) is decoded in place; anything else
     * from its disk copy, downloaded first when missing. Decoded at the size asked for, with the
     * EXIF rotation; null when there is no image.
     */
    @Nullable
    Loaded fetch(PreviewSource source, int width, int height) throws IOException {
        File file;
        if (Uri.parse(source.getId()).getScheme() == null) {
            file = new File(source.getId());
        } else {
            file = mImageCache.getFile(mContext, source);
            if (!file.exists() || file.length() == 0) {
                download(source);
                file = mImageCache.getFile(mContext, source);
            }
        }
        if (!file.exists()) {
            return null;
        }
        Bitmap bitmap = BitmapDecoder.decodeFile(file.getPath(), width, height);
        return bitmap == null ? null : new Loaded(bitmap, readOrientation(file));
    }

    private static int readOrientation(File file) {
        try {
            switch (new ExifInterface(file.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    private void download(PreviewSource source) throws IOException {
        String url = source.getId();
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            // The mail service's pictures (a file's preview) take the account's Mpop session, as its API requests do.
            String session = mLogin == null ? null : AccountManager.get(mContext).peekAuthToken(new Account(mLogin, "com.my.mail"), "ru.pelraro.mpop.token");
            PreferenceHostProvider apiHost = new PreferenceHostProvider(mContext, "new_mail_api",
                    R.string.new_mail_api_defualt_scheme, R.string.new_mail_api_default_host);
            // only over the API's own scheme and host: an http link to an https API host gets no session
            if (session != null && apiHost.getScheme().equalsIgnoreCase(scheme)
                    && uri.getEncodedAuthority().equals(apiHost.getHost())) {
                connection.addRequestProperty("Cookie", "Mpop=" + session);
            }
            try {
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                try (InputStream in = connection.getInputStream()) {
                    mImageCache.put(source, in);
                }
            } finally {
                connection.disconnect();
            }
        } else {
            // content: and file: urls are read through the content resolver
            try (InputStream in = mContext.getContentResolver().openInputStream(uri)) {
                if (in == null) {
                    throw new IOException("Cannot open " + url);
                }
                mImageCache.put(source, in);
            }
        }
    }

    private interface Delivery {
        void onLoaded(@NonNull Loaded loaded);

        void onFailed();
    }

    /**
     * A decoded image and the rotation it is to be shown with.
     */
    static final class Loaded {
        final Bitmap mBitmap;
        final int mOrientation;

        Loaded(Bitmap bitmap, int orientation) {
            mBitmap = bitmap;
            mOrientation = orientation;
        }
    }
}
