package ru.pelraro.util.bitmapfun.upgrade;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.v4.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Disk cache of downloaded images: one file a {@link PreviewSource} key in one directory. When the
 * files outgrow the limit the least recently used ones (by modification time, which a read
 * refreshes) are deleted.
 */
@LogConfig(logLevel = Level.D, logTag = "ImageCache")
public class ImageCache {

    private static final Log LOG = Log.getLog(ImageCache.class);
    private static final String TEMP_SUFFIX = ".tmp";

    private final File mDirectory;
    private final long mMaxSize;
    /**
     * Decoded bitmaps kept in memory beside the files (e.g. picker thumbnails), sized in KiB up to
     * 1/16 of the heap.
     */
    private final LruCache<String, Bitmap> mBitmapCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 16)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return Math.max(1, value.getByteCount() / 1024);
        }
    };

    public ImageCache(DiskCacheParams params) {
        mDirectory = params.mDirectory;
        mDirectory.mkdirs();
        mMaxSize = params.getMaxSize();
    }

    /**
     * The file the source is (or would be) kept in; check exists() before reading.
     */
    @NonNull
    public File getFile(Context context, PreviewSource source) {
        File file = new File(mDirectory, source.getKey());
        if (file.exists()) {
            file.setLastModified(System.currentTimeMillis());
        }
        return file;
    }

    /**
     * Copies the stream into the cache under the source's key, then trims the cache. A failed copy
     * leaves no entry.
     */
    public File put(PreviewSource source, InputStream in) throws IOException {
        File file = new File(mDirectory, source.getKey());
        File temp = new File(mDirectory, source.getKey() + TEMP_SUFFIX);
        mDirectory.mkdirs();
        try (OutputStream out = new FileOutputStream(temp)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            temp.delete();
            throw e;
        }
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Cannot move " + temp + " to " + file);
        }
        trimToSize();
        return file;
    }

    public synchronized long getSize() {
        long size = 0;
        for (File file : listFiles()) {
            size += file.length();
        }
        return size;
    }

    public synchronized void clear() {
        for (File file : listFiles()) {
            file.delete();
        }
    }

    public LruCache<String, Bitmap> getBitmapCache() {
        return mBitmapCache;
    }

    public File getDirectory() {
        return mDirectory;
    }

    synchronized void trimToSize() {
        File[] files = listFiles();
        long size = 0;
        for (File file : files) {
            size += file.length();
        }
        if (size <= mMaxSize) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                return Long.compare(lhs.lastModified(), rhs.lastModified());
            }
        });
        for (int i = 0; i < files.length && size > mMaxSize; i++) {
            long length = files[i].length();
            if (files[i].delete()) {
                size -= length;
                LOG.d("Evicted " + files[i].getName());
            }
        }
    }

    private File[] listFiles() {
        File[] files = mDirectory.listFiles();
        return files == null ? new File[0] : files;
    }

    /**
     * Where the cache lives and how large it may grow, as a fraction of the space free on that
     * volume when the cache is opened.
     */
    public static class DiskCacheParams {
        private final File mDirectory;
        private final float mSizeFraction;

        public DiskCacheParams(File directory, float sizeFraction) {
            mDirectory = directory;
            mSizeFraction = sizeFraction;
        }

        long getMaxSize() {
            mDirectory.mkdirs();
            return (long) (mDirectory.getUsableSpace() * mSizeFraction);
        }
    }
}
