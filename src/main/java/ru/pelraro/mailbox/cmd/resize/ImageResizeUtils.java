/*
 * Downscales an image so its larger side fits a maximum and writes the result as a JPEG in the
 * cache directory. Resizer.resize reads the source twice through the InputStreamWrapper: once for
 * bounds only, then for a power-of-two subsampled bitmap sized by calculateInSampleSize, which
 * createScaledBitmap then scales exactly. Each outcome is a Status value, and only COMPRESSED sets
 * the result path. The source EXIF orientation, read by getRotation, is copied to the output
 * because the pixels themselves are not turned.
 */
package ru.pelraro.mailbox.cmd.resize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Downscaling of images to a maximum side length.
 */
@LogConfig(logLevel = Level.D, logTag = "ImageResizeUtils")
public final class ImageResizeUtils {

    private static final Log LOG = Log.getLog(ImageResizeUtils.class);
    /**
     * Images with a shorter side below this are refused.
     */
    static final int MIN_IMAGE_SIDE = 100;
    /**
     * Quality passed to Bitmap.compress, on its 0 to 100 scale.
     */
    private static final int JPEG_QUALITY = 90;

    /**
     * Outcome of Resizer.resize; of these, only COMPRESSED sets the result path.
     */
    public enum Status {
        COMPRESSED,
        NO_NEED_COMPRESS,
        IMAGE_SIZE_TOO_SMALL,
        CANT_OPEN_SOURCE_FILE,
        CANT_SAVE_RESULT
    }

    private ImageResizeUtils() {
    }

    /**
     * The largest power of two that keeps the side at or above the target size.
     */
    public static int calculateInSampleSize(int side, int targetSize) {
        // Trace for side 4000 and target 1000: 4000/2 = 2000 passes, giving 2; 4000/4 = 1000
        // passes, giving 4; 4000/8 = 500 fails, so the result is 4 and the decoded side is 1000.
        int sampleSize = 1;
        // With a target of zero or below the loop condition would hold for any side, so 1 is
        // returned at once.
        if (targetSize <= 0) {
            return sampleSize;
        }
        // A side below twice the target never enters the loop and keeps 1, so no subsampling is
        // done.
        while (side / (sampleSize * 2) >= targetSize) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    /**
     * Clockwise rotation in degrees from the file's EXIF orientation; 0 when unknown.
     */
    public static int getRotation(String path) {
        // A source with no file behind it, such as a content uri, has no path and so counts as
        // unrotated.
        if (path == null) {
            return 0;
        }
        try {
            // A missing tag reads as ORIENTATION_NORMAL; flipped or transposed values fall to the
            // default and also give 0.
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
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
            // A file ExifInterface cannot read is treated as unrotated rather than failing the
            // caller.
            return 0;
        }
    }

    /**
     * Resizes one source into a JPEG file in the cache directory when its larger side exceeds the
     * maximum.
     */
    public static class Resizer {
        /**
         * Reopened for each decode pass, since a consumed stream cannot be read again.
         */
        private final InputStreamWrapper mSource;
        private String mResultPath;

        public Resizer(InputStreamWrapper source) {
            mSource = source;
        }

        public Status resize(Context context, int maxSize) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The bounds pass fills outWidth and outHeight without allocating pixels.
            options.inJustDecodeBounds = true;
            if (!decode(context, options)) {
                return Status.CANT_OPEN_SOURCE_FILE;
            }
            // Data that is not an image leaves the bounds at -1, so it counts as unopenable.
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return Status.CANT_OPEN_SOURCE_FILE;
            }
            // The shorter side is tested, so an 80 x 2000 image is refused even though its long
            // side is large.
            if (Math.min(options.outWidth, options.outHeight) < MIN_IMAGE_SIDE) {
                return Status.IMAGE_SIZE_TOO_SMALL;
            }
            int larger = Math.max(options.outWidth, options.outHeight);
            // Nothing is written here and the result path is left as it was.
            if (larger <= maxSize) {
                return Status.NO_NEED_COMPRESS;
            }
            options.inJustDecodeBounds = false;
            // For example, 4000 x 3000 with a maximum of 1000 samples by 4, giving about 1000 x
            // 750.
            options.inSampleSize = calculateInSampleSize(larger, maxSize);
            Bitmap sampled = decodeBitmap(context, options);
            if (sampled == null) {
                return Status.CANT_OPEN_SOURCE_FILE;
            }
            // Trace: 3000 x 2000 with a maximum of 1280 samples by 2 to 1500 x 1000; the scale is
            // 1280/1500 ≈ 0.853, giving 1280 x 853.
            float scale = (float) maxSize / Math.max(sampled.getWidth(), sampled.getHeight());
            // A scale of 1 or more means sampling already reached the maximum, so the sampled
            // bitmap is reused as is.
            Bitmap result = scale < 1f
                    ? Bitmap.createScaledBitmap(sampled, Math.round(sampled.getWidth() * scale),
                    Math.round(sampled.getHeight() * scale), true)
                    : sampled;
            try {
                File out = File.createTempFile("resized", ".jpg", context.getCacheDir());
                OutputStream stream = new FileOutputStream(out);
                // The stream is closed before the orientation is written, so ExifInterface works
                // on the complete JPEG.
                try {
                    result.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, stream);
                } finally {
                    stream.close();
                }
                // An IOException here also ends in CANT_SAVE_RESULT, with the result path left
                // unset.
                copyRotation(out.getPath());
                mResultPath = out.getPath();
                return Status.COMPRESSED;
            } catch (IOException e) {
                LOG.e("Cannot save resized image", e);
                return Status.CANT_SAVE_RESULT;
            } finally {
                // A separate scaled bitmap exists only when the scale was below 1; both are
                // recycled on every path out of the try.
                if (result != sampled) {
                    result.recycle();
                }
                sampled.recycle();
            }
        }

        /**
         * The resized file keeps the source orientation, since the pixels are not rotated.
         */
        private void copyRotation(String path) throws IOException {
            // A source without a file path yields 0, so no tag is written.
            int rotation = getRotation(mSource.getFilePath());
            if (rotation == 0) {
                return;
            }
            // getRotation returns only 0, 90, 180 or 270, and 0 has already returned.
            int orientation = rotation == 90 ? ExifInterface.ORIENTATION_ROTATE_90
                    : rotation == 180 ? ExifInterface.ORIENTATION_ROTATE_180 : ExifInterface.ORIENTATION_ROTATE_270;
            ExifInterface exif = new ExifInterface(path);
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
            // Rewrites the output file with the new tag.
            exif.saveAttributes();
        }

        /**
         * Returns false when opening throws FileNotFoundException; otherwise true, even for data
         * that is not an image, which shows up in options instead.
         */
        private boolean decode(Context context, BitmapFactory.Options options) {
            InputStream in;
            try {
                in = mSource.openInputStream(context);
            } catch (FileNotFoundException e) {
                return false;
            }
            try {
                BitmapFactory.decodeStream(in, null, options);
                return true;
            } finally {
                closeQuietly(in);
            }
        }

        /**
         * Null either when the source cannot be opened or when BitmapFactory cannot decode the
         * data.
         */
        private Bitmap decodeBitmap(Context context, BitmapFactory.Options options) {
            InputStream in;
            try {
                in = mSource.openInputStream(context);
            } catch (FileNotFoundException e) {
                return null;
            }
            try {
                return BitmapFactory.decodeStream(in, null, options);
            } finally {
                closeQuietly(in);
            }
        }

        /**
         * The data has already been read when this runs, so a close error is ignored.
         */
        private static void closeQuietly(InputStream in) {
            try {
                in.close();
            } catch (IOException e) {
                // nothing to do
            }
        }

        /**
         * Set only by a resize that returned COMPRESSED; later calls with other outcomes do not
         * clear it.
         */
        public String getResultPath() {
            return mResultPath;
        }
    }
}
