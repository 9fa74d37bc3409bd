package ru.pelraro.util;

import android.content.Context;
import android.support.annotation.NonNull;

/**
 * Out of memory while decoding an image file, with the file and the memory state in its message.
 * The decoder has no context, so it throws a {@link HolderException} with a {@link Builder}; the
 * caller builds the error with its context.
 */
public class DecodeBitmapFileMemoryError extends OutOfMemoryError {

    private DecodeBitmapFileMemoryError(String message, Throwable cause) {
        super(message);
        initCause(cause);
    }

    public static class Builder {
        private final String mPath;
        private final int mSampleSize;
        private final OutOfMemoryError mCause;

        public Builder(String path, int sampleSize, OutOfMemoryError cause) {
            mPath = path;
            mSampleSize = sampleSize;
            mCause = cause;
        }

        public DecodeBitmapFileMemoryError build(@NonNull Context context) {
            Runtime runtime = Runtime.getRuntime();
            android.app.ActivityManager manager = (android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            int memoryClass = manager == null ? -1 : manager.getMemoryClass();
            String message = "Unable to decode " + mPath + " (sample size " + mSampleSize + "): used "
                    + (runtime.totalMemory() - runtime.freeMemory()) / 1024 + " KB of " + runtime.maxMemory() / 1024
                    + " KB, memory class " + memoryClass + " MB";
            return new DecodeBitmapFileMemoryError(message, mCause);
        }
    }

    public static class HolderException extends RuntimeException {
        private final Builder mBuilder;

        public HolderException(Builder builder) {
            mBuilder = builder;
        }

        public Builder getBuilder() {
            return mBuilder;
        }
    }
}
