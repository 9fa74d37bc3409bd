package ru.pelraro.util.bitmapfun.upgrade;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import ru.pelraro.util.DecodeBitmapFileMemoryError;

/**
 * Decodes image files scaled down by a power-of-two sample size, so a large picture is never
 * decoded at full size when a smaller one is asked for.
 */
public final class BitmapDecoder {

    private BitmapDecoder() {
    }

    /**
     * Decodes the file with the largest power-of-two sample size that keeps both sides at least
     * the requested size; a non-positive size means no bound for that side. Returns null when the
     * file is not an image. Out of memory is thrown as a HolderException carrying the file and
     * sample size.
     */
    public static Bitmap decodeFile(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        try {
            return BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
            throw new DecodeBitmapFileMemoryError.HolderException(
                    new DecodeBitmapFileMemoryError.Builder(path, options.inSampleSize, e));
        }
    }

    static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int sampleSize = 1;
        if (reqWidth <= 0 && reqHeight <= 0) {
            return sampleSize;
        }
        // e.g. 4000x3000 asked at 500x500 gives 4 (1000x750), since 8 would make 375 < 500
        while (fits(width / (sampleSize * 2), reqWidth) && fits(height / (sampleSize * 2), reqHeight)) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    private static boolean fits(int side, int required) {
        return required <= 0 ? side > 0 : side >= required;
    }
}
