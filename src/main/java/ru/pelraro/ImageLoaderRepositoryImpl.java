/*
 * Keeps one ImageLoader per login, created on first request and held in a map, next to a default
 * loader and a shared loader that are both built once in the constructor. Each login loader and
 * the default loader get a disk cache in their own directory from AttachStorageManager, plus the
 * placeholder and avatar bitmaps decoded once from resources. Every method that reads or changes
 * the map is synchronized on the instance. The bulk operations (clear, start, cancel, size) cover
 * the default loader and whichever login loaders exist at that moment, never the shared loader.
 */
package ru.pelraro;

import android.accounts.Account;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.my.mail.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.arbiter.ArbiterProvider;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.bitmapfun.upgrade.AccountImageRequest;
import ru.pelraro.util.bitmapfun.upgrade.ImageCache;
import ru.pelraro.util.bitmapfun.upgrade.ImageLoader;
import ru.pelraro.util.bitmapfun.upgrade.ImageRequest;
import ru.pelraro.util.bitmapfun.upgrade.SharedImageLoader;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "ImageLoaderRepositoryImpl")
public class ImageLoaderRepositoryImpl extends ImageLoaderRepository {

    public static final Log log = Log.getLog(ImageLoaderRepositoryImpl.class);

    private final Context context;
    private final Map<String, ImageLoader> cacheByLogin;
    private final ImageLoader defaultCache;
    private final SharedImageLoader sharedCache;
    private final Bitmap placeholderBitmap;
    private final Bitmap avatarBitmap;
    /**
     * Filled on first use by getDataManager rather than in the constructor.
     */
    private CommonDataManager dataManager;
    private final AccountManagerWrapper accountManagerWrapper;

    public ImageLoaderRepositoryImpl(Context context) {
        log.d("Repo created");
        this.cacheByLogin = new HashMap<>();
        this.context = context;
        Resources resources = context.getResources();
        // Both bitmaps are decoded once, and the same instances are handed to every loader that
        // createCache builds.
        placeholderBitmap = BitmapFactory.decodeResource(resources, R.drawable.avatar_placeholder);
        avatarBitmap = BitmapFactory.decodeResource(resources, R.drawable.avatar);
        defaultCache = createDefaultCache();
        sharedCache = createSharedCache();
        accountManagerWrapper = MailApplication.from(this.context).getAccountManagerWrapper();
    }

    private CommonDataManager getDataManager() {
        if (dataManager == null) {
            dataManager = CommonDataManager.from(context);
        }
        return dataManager;
    }

    @Override
    public synchronized ImageLoader getCacheForLogin(@NonNull String login) {
        ImageLoader cache = cacheByLogin.get(login);
        if (cache == null) {
            cache = createLoginCache(login);
            cacheByLogin.put(login, cache);
        }
        return cache;
    }

    @Override
    public SharedImageLoader getSharedCache() {
        return sharedCache;
    }

    @Override
    public ImageRequest getImageRequest(String sendFromEmail) {
        // The loader is chosen by the resolved login, but the request keeps the original sender
        // address.
        return new AccountImageRequest(getCacheForLogin(resolveLogin(sendFromEmail)), sendFromEmail);
    }

    /**
     * Returns sendFromEmail only when an account of the queried type has exactly that name, the
     * address is not unauthorized and the account is not invalid. Otherwise it falls back to the
     * data manager's active login. For example, an address that matches no account uses the active
     * login's loader.
     */
    private String resolveLogin(String sendFromEmail) {
        for (Account acc : accountManagerWrapper.getAccountsByType("com.my.mail")) {
            if (acc.name.equals(sendFromEmail) && !MailboxProfile.isUnauthorized(sendFromEmail, accountManagerWrapper) && !Authenticator.isAccountInvalid(accountManagerWrapper, acc)) {
                return acc.name;
            }
        }
        return getDataManager().getActiveLogin();
    }

    @Override
    public ImageLoader getDefaultCache() {
        return defaultCache;
    }

    /**
     * The default cache's files, e.g. for pictures of a mail body.
     */
    @Override
    public ImageCache getImageFileStore() {
        return defaultCache.getImageCache();
    }

    @Override
    public synchronized ImageLoader removeCache(String login) {
        // Only takes the loader out of the map. The returned loader is neither cancelled nor
        // cleared here, and the result is null when the login had no loader.
        return cacheByLogin.remove(login);
    }

    @Override
    public synchronized void clearAll() {
        for (ImageLoader cache : cacheByLogin.values()) {
            cache.clearCache();
        }
        getDefaultCache().clearCache();
    }

    @Override
    public synchronized void startAll() {
        // Goes through getCacheForLogin, so this also creates a loader for any account that had
        // none. After the call, the map holds an entry for every account profile.
        for (MailboxProfile profile : CommonDataManager.from(context).getAccounts()) {
            getCacheForLogin(profile.getLogin()).startWork(context, ArbiterProvider.getArbiter(context));
        }
        getDefaultCache().startWork(context, ArbiterProvider.getArbiter(context));
    }

    @Override
    public synchronized long getTotalSize() {
        // Starts from the default loader and adds each login loader; the shared loader is not
        // counted.
        long total = defaultCache.getCacheSize();
        for (ImageLoader cache : cacheByLogin.values()){
            total += cache.getCacheSize();
        }
        return total;
    }

    @Override
    public synchronized void cancelAll() {
        log.i("cancelAllWork()");
        defaultCache.cancelWork();
        for (ImageLoader cache : cacheByLogin.values()) {
            cache.cancelWork();
        }
    }

    private ImageLoader createLoginCache(@NonNull String login) {
        File cacheDirectory = AttachStorageManager.from(context).getLoginCacheDir(login);
        return createCache(login, cacheDirectory);
    }

    private ImageLoader createDefaultCache() {
        File diskCacheDirectory = AttachStorageManager.from(context).getDefaultCacheDir();
        // A null login marks the default loader; login loaders pass their login to the
        // ImageLoader.
        return createCache(null, diskCacheDirectory);
    }

    private ImageLoader createCache(@Nullable String login, File diskCacheDirectory) {
        ImageCache.DiskCacheParams diskCacheConfig = new ImageCache.DiskCacheParams(diskCacheDirectory,
                0.05f);
        ImageLoader imageWorker = new ImageLoader(context, login);
        imageWorker.setCacheParams(diskCacheConfig, context);
        imageWorker.setPlaceholderImage(placeholderBitmap);
        imageWorker.setDefaultAvatar(avatarBitmap);
        return imageWorker;
    }

    private SharedImageLoader createSharedCache() {
        File diskCacheDirectory = AttachStorageManager.from(context).getSharedCacheDir();
        ImageCache.DiskCacheParams diskCacheConfig = new ImageCache.DiskCacheParams(diskCacheDirectory,
                0.05f);
        // Unlike createCache, no placeholder or default avatar is set on the shared loader.
        SharedImageLoader imageWorker = new SharedImageLoader(context, null);
        imageWorker.setCacheParams(diskCacheConfig, context);
        return imageWorker;
    }
}
