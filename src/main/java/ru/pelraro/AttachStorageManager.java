package ru.pelraro;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.Locator;

/**
 * Where the application keeps its files: configuration files and logs in the storage root,
 * attachments per account, prefetched attachments per message, image caches per login, and the
 * public download directory for what the user saves.
 */
@LogConfig(logLevel = Level.D, logTag = "AttachStorageManager")
public class AttachStorageManager {

    private static final Log LOG = Log.getLog(AttachStorageManager.class);

    private static final String ATTACHES_DIR = "attaches";
    private static final String REMOTE_ATTACHES_DIR = "remote_attaches";
    private static final String PREFETCH_DIR = "prefetch";
    private static final String SHARE_DIR = "share";
    private static final String IMAGE_CACHE_DIR = "images";
    private static final String DEFAULT_CACHE_DIR = "default";
    private static final String SHARED_CACHE_DIR = "shared";

    private final Context mContext;

    public AttachStorageManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static AttachStorageManager from(Context context) {
        return Locator.from(context).locate(AttachStorageManager.class);
    }

    /**
     * The application's external files directory, or its internal one when no external storage
     * is mounted.
     */
    @NonNull
    public File getRootDir() {
        File dir = mContext.getExternalFilesDir(null);
        return dir != null ? dir : mContext.getFilesDir();
    }

    @NonNull
    public String getRootPath() {
        return getRootDir().getAbsolutePath();
    }

    @NonNull
    public String getFilePath(String fileName) {
        return new File(getRootDir(), fileName).getPath();
    }

    @NonNull
    public File getAttachmentsDirectory() {
        return new File(getRootDir(), ATTACHES_DIR);
    }

    @NonNull
    public File getAttachmentsDirectory(String account) {
        return new File(getAttachmentsDirectory(), account);
    }

    @NonNull
    public File getRemoteAttachmentsDirectory(String account) {
        return new File(new File(getRootDir(), REMOTE_ATTACHES_DIR), account);
    }

    @NonNull
    public File getPrefetchDirectory(String account, String folderId, String messageId) {
        return new File(new File(new File(new File(getRootDir(), PREFETCH_DIR), account), folderId), messageId);
    }

    /**
     * The message's prefetch directory, where its attachments are downloaded to (it may not exist
     * yet: the download creates it).
     */
    @Nullable
    public File getPrefetchedFile(String account, String folderId, String messageId) {
        return getPrefetchDirectory(account, folderId, messageId);
    }

    @Nullable
    public File findPrefetchedFile(File file) {
        return file.exists() ? file : null;
    }

    @NonNull
    public File getShareDir() {
        return new File(getRootDir(), SHARE_DIR);
    }

    @NonNull
    public File getDownloadDir() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    @NonNull
    public File getLoginCacheDir(String login) {
        return new File(getImageCacheDir(), login);
    }

    @NonNull
    public File getDefaultCacheDir() {
        return new File(getImageCacheDir(), DEFAULT_CACHE_DIR);
    }

    @NonNull
    public File getSharedCacheDir() {
        return new File(getImageCacheDir(), SHARED_CACHE_DIR);
    }

    private File getImageCacheDir() {
        return new File(mContext.getCacheDir(), IMAGE_CACHE_DIR);
    }

    /**
     * A file to attach may not come from the application's private data (its databases and
     * preferences), only from its storage root; a path that can't be resolved counts as invalid
     * too. No path (content only) is valid.
     */
    public boolean isInvalidPath(@Nullable String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        try {
            String canonical = new File(path).getCanonicalPath();
            String dataDir = new File(mContext.getApplicationInfo().dataDir).getCanonicalPath();
            String rootDir = getRootDir().getCanonicalPath();
            return canonical.startsWith(dataDir + File.separator) && !canonical.startsWith(rootDir + File.separator);
        } catch (IOException e) {
            LOG.w("Cannot resolve path " + path, e);
            return true;
        }
    }

    /**
     * Makes a file the application wrote visible to other apps through the media store.
     */
    public void registerFile(String path) {
        MediaScannerConnection.scanFile(mContext, new String[]{path}, null, null);
    }
}
