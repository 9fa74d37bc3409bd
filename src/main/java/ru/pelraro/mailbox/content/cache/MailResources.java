/*
 * Wraps a Resources object so that, while overriding is enabled, string lookups are answered first
 * from an in-memory cache of received string entries, keyed by resource name and configuration,
 * and fall back to the wrapped resources when the cache has none. Drawables are handled through
 * observers registered per resource key. The cached URL for that name is loaded as an image by a
 * command run through a connection-aware loader, and the resulting drawable is stored and pushed
 * to every observer of the key. putDrawables starts new loads for keys that already have
 * observers. The memcache, the observer map and the loaded-drawable map are the state these paths
 * share.
 */
package ru.pelraro.mailbox.content.cache;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Display;
import android.view.WindowManager;

import com.facebook.network.connectionclass.ConnectionQuality;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.pelraro.ConnectionAwareLoader;
import ru.pelraro.ImageLoaderRepository;
import ru.pelraro.mailbox.arbiter.ArbiterCallback;
import ru.pelraro.mailbox.arbiter.ArbiterProvider;
import ru.pelraro.mailbox.cmd.LoadImageCommand;
import ru.pelraro.mailbox.cmd.ThreadSchedulers;
import ru.pelraro.mailbox.content.DrawableResEntry;
import ru.pelraro.mailbox.content.StringResEntry;
import ru.pelraro.util.bitmapfun.upgrade.PreviewSource;
import ru.pelraro.util.ResourcesWrapper;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "MailResources", logLevel = Level.D)
public class MailResources extends ResourcesWrapper {
    private final Log LOG = Log.getLog(MailResources.class);

    private final Context mContext;
    private final ResourceMemcache mMemcache;
    /**
     * Observers per resource key. The lists are CopyOnWriteArrayList, so the loop in onDone can
     * run while observers are added or removed.
     */
    private final Map<ResourceKey, List<DrawableLoadingObserver>> mDrawableObservers;
    /**
     * Drawables that finished loading, filled only by OnImageLoadedObserver.onDone and read by
     * pickDrawable.
     */
    private final Map<ResourceKey, BitmapDrawable> mDrawables;
    /**
     * Set by enableOverriding and cleared by disableOverriding. When false, the int-based string
     * and text getters delegate straight to the wrapped resources.
     */
    private boolean mIsOverridden;

    public MailResources(Context context, Resources src) {
        super(src);
        this.mContext = context;
        mMemcache = new ResourceMemcacheImpl();
        mDrawableObservers = new ConcurrentHashMap<>();
        mDrawables = new HashMap<>();
    }

    @NonNull
    @Override
    public String getString(int resId) throws NotFoundException {
        // The lookup goes by resource name, so entries that arrive as names map onto generated
        // ids. A null result from the cache falls back to the packaged string.
        if (mIsOverridden) {
            String string = mMemcache.getString(getResourceName(resId), getConfiguration());
            return string == null ? super.getString(resId) : string;
        }
        return super.getString(resId);
    }

    @Nullable
    public String getString(String resId) throws NotFoundException {
        // Reads only the memcache whatever the flag says, and can return null because there is no
        // fallback.
        return mMemcache.getString(ResourceMemcacheImpl.convertStringResId(resId), getConfiguration());
    }

    @NonNull
    @Override
    public CharSequence getText(int id) throws NotFoundException {
        if (mIsOverridden) {
            // Returns a plain String from getString, so any styling the packaged text carries is
            // lost while overriding is on.
            return getString(id);
        }
        return super.getText(id);
    }

    @Override
    public CharSequence getText(int id, CharSequence def) {
        if (mIsOverridden) {
            try {
                // A NotFoundException from the packaged fallback yields def.
                return getText(id);
            } catch (NotFoundException e) {
                return def;
            }
        }
        return super.getText(id, def);
    }

    @NonNull
    @Override
    public String getString(int id, Object... formatArgs) throws NotFoundException {
        if (mIsOverridden) {
            String raw = getString(id);
            // Formats with the configuration's locale; for example, a raw "%d new" with the
            // argument 3 gives "3 new".
            return String.format(getConfiguration().locale, raw, formatArgs);
        }
        return super.getString(id, formatArgs);
    }

    public BitmapDrawable pickDrawable(int resId) {
        // Stays null until a load for this name under the current screen size type has completed.
        return mDrawables.get(getKeyByResId(resId));
    }

    public void invalidateDrawables() {
        mMemcache.invalidateDrawables();
    }

    public void invalidateStrings() {
        mMemcache.invalidateStrings();
    }

    ResourceMemcache getMemcache() {
        return mMemcache;
    }

    private ResourceKey getKeyByResId(int resId) {
        // The key pairs the resource name with the current screen size type, so one name under two
        // screen size types gives two distinct keys.
        String screenSizeType = ResourceMemcacheImpl.createScreenSizeType(getConfiguration());
        ResourceKey.ResourceConfiguration config = new ResourceKey.ResourceConfiguration(screenSizeType);
        return new ResourceKey(getResourceName(resId), config);
    }

    private String getDrawableUrl(int resId) {
        return mMemcache.getDrawable(getResourceName(resId), getConfiguration());
    }

    public void registerDrawableObserver(int resId, DrawableLoadingObserver observer) {
        registerDrawableObserver(resId, observer, getMaxSize());
    }

    public void registerDrawableObserver(int resId, DrawableLoadingObserver observer, int maxSize) {
        final ResourceKey resourceKey = getKeyByResId(resId);
        // The first observer for a key creates its list, and later ones are appended to it.
        if (mDrawableObservers.containsKey(resourceKey)) {
            List<DrawableLoadingObserver> observers = mDrawableObservers.get(resourceKey);
            observers.add(observer);
        } else {
            List<DrawableLoadingObserver> observers = new CopyOnWriteArrayList<>();
            observers.add(observer);
            mDrawableObservers.put(resourceKey, observers);
        }
        // If a drawable is already loaded, it is delivered at once. Otherwise a load starts.
        // Either way the observer stays registered and is called again by any later load for the
        // key.
        final String url = getDrawableUrl(resId);
        if (url != null) {
            final BitmapDrawable drawable = pickDrawable(resId);
            if (drawable == null) {
                // Each registration made before a drawable is loaded starts its own load, so two
                // observers registering early trigger two loads.
                executeLoadImageCommand(mContext, url, resourceKey, maxSize);
            } else {
                observer.onFinishLoading(drawable);
            }
        } else {
            LOG.w("No url for resource: " + getResourceName(resId));
        }
    }

    public void unregisterDrawableObserver(int resId, DrawableLoadingObserver observer) {
        final ResourceKey resourceKey = getKeyByResId(resId);
        if (mDrawableObservers.containsKey(resourceKey)) {
            List<DrawableLoadingObserver> observers = mDrawableObservers.get(resourceKey);
            observers.remove(observer);
        }
    }

    private void executeLoadImageCommand(final Context context, final String url, final ResourceKey resKey, final int maxSize) {
        final Callable<Void> callable = new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                final LoadImageCommand.LoadImageParams build = new LoadImageCommand.LoadImageParams
                        .Builder(url)
                        .setSize(maxSize, maxSize)
                        .build(context);

                final LoadImageCommand command = new LoadImageCommand(context, build);
                // The result reaches OnImageLoadedObserver on the scheduler from
                // ThreadSchedulers.mainThread().
                command.execute(ArbiterProvider.getArbiter(context)).observe(ThreadSchedulers.mainThread(), new OnImageLoadedObserver(resKey, url));

                return null;
            }
        };
        // The command runs only as the callable registered for ConnectionQuality.GOOD with the
        // loader.
        new ConnectionAwareLoader.ConnectionAwareLoaderBuilder<Void>(context)
                .whenQuality(ConnectionQuality.GOOD, callable).build().load();
    }

    /**
     * Takes the larger display dimension; for example, 1080x1920 gives 1920, which the load uses
     * as both width and height bound.
     */
    private int getMaxSize() {
        final Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        final Point point = new Point();
        display.getSize(point);
        return Math.max(point.x, point.y);
    }

    public void putStrings(Collection<StringResEntry> entries) {
        for (StringResEntry item : entries) {
            putString(item);
        }
    }

    public String putString(StringResEntry entry) {
        return mMemcache.putString(entry);
    }

    public void putDrawables(Collection<DrawableResEntry> drawables) {
        final int maxSize = getMaxSize();
        for (DrawableResEntry drawable : drawables) {
            putDrawable(drawable);
            // The key is rebuilt from the entry's own screen size type, not the current
            // configuration, so it matches observers only if they registered under that same type.
            final ResourceKey.ResourceConfiguration config = new ResourceKey.ResourceConfiguration(drawable.getScreenSizeType());
            final String keyString = ResourceMemcacheImpl.convertDrawableResId(drawable.getKey());
            final ResourceKey key = new ResourceKey(keyString, config);
            // Only keys with at least one observer are loaded again. Other entries just update the
            // memcache.
            if (mDrawableObservers.containsKey(key) && !mDrawableObservers.get(key).isEmpty()) {
                executeLoadImageCommand(mContext, drawable.getDrawableUrl(), key, maxSize);
            }
        }
    }

    String putDrawable(DrawableResEntry entry) {
        return mMemcache.putDrawable(entry);
    }

    public void enableOverriding() {
        mIsOverridden = true;
    }

    public void disableOverriding() {
        mIsOverridden = false;
    }

    public interface DrawableLoadingObserver {
        void onFinishLoading(BitmapDrawable drawable);
    }

    /**
     * Handles one finished load by adding the drawable to the default bitmap cache under the
     * PreviewSource key for its URL, storing it in mDrawables and notifying that key's observers.
     */
    private class OnImageLoadedObserver extends ArbiterCallback<LoadImageCommand.LoadImageResult> {

        private final ResourceKey mResKey;
        private final String mUrl;

        public OnImageLoadedObserver(ResourceKey resKey, String url) {
            mResKey = resKey;
            mUrl = url;
        }

        @Override
        public void onDone(LoadImageCommand.LoadImageResult result) {
            final BitmapDrawable drawable = result.getDrawable();
            // A null drawable is ignored, and observers get no call.
            if (drawable != null) {
                final PreviewSource loadTask = new PreviewSource(mUrl);
                ImageLoaderRepository.from(mContext).getDefaultCache().addBitmapToCache(loadTask.getKey(), drawable);
                mDrawables.put(mResKey, drawable);
                if (mDrawableObservers.containsKey(mResKey)) {
                    for (DrawableLoadingObserver observer : mDrawableObservers.get(mResKey)) {
                        observer.onFinishLoading(drawable);
                    }
                }
            }
        }
    }

    /**
     * Equality and hashing come from Pair, so they depend on the name and on
     * ResourceConfiguration's equals and hashCode.
     */
    public static class ResourceKey extends Pair<String, ResourceKey.ResourceConfiguration> {

        public ResourceKey(String name, ResourceConfiguration config) {
            super(name, config);
        }

        public static class ResourceConfiguration {
            private final String mScreenSizeType;

            public ResourceConfiguration(String screenSizeType) {
                mScreenSizeType = screenSizeType;
            }

            @Override
            public boolean equals(Object o) {
                if (!(o instanceof ResourceConfiguration)) {
                    return false;
                }

                ResourceConfiguration rhs = (ResourceConfiguration) o;
                return (TextUtils.equals(mScreenSizeType, rhs.mScreenSizeType));
            }

            @Override
            public int hashCode() {
                // Keys placed in the maps need a non-null screen size type, because hashing
                // dereferences it while equals accepts null through TextUtils.equals.
                return mScreenSizeType.hashCode();
            }
        }
    }
}
