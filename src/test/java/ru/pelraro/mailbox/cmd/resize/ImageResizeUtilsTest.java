/*
 * Checks ImageResizeUtils.Resizer, which reads an image through an InputStreamWrapper, scales it
 * so its longer side fits a maximum, and reports the outcome as a Status. It also checks the
 * power-of-two sample-size helper. Source images are PNGs that image() writes into the app's cache
 * directory.
 */
package ru.pelraro.mailbox.cmd.resize;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImageResizeUtilsTest {

    /**
     * Robolectric's application serves both as the Context for resizing and as the owner of the
     * cache directory for source files.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void largeImageIsShrunkToTheMaximumSide() throws IOException {
        // For 800x600 with a maximum of 200, the longer side 800 exceeds 200, so a scaled copy is
        // written.
        ImageResizeUtils.Resizer resizer = new ImageResizeUtils.Resizer(image(800, 600));
        assertEquals(ImageResizeUtils.Status.COMPRESSED, resizer.resize(mApp, 200));
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Decoding bounds only reads the size of the result file without loading its pixels.
        BitmapFactory.decodeFile(resizer.getResultPath(), options);
        // Only the longer side is checked, so whichever side is longer must come out exactly at
        // the limit.
        assertEquals(200, Math.max(options.outWidth, options.outHeight));
    }

    @Test
    public void smallOrMissingImagesAreRefusedOrKept() throws IOException {
        // 150x120 already fits within 200 on both sides, so nothing is written.
        assertEquals(ImageResizeUtils.Status.NO_NEED_COMPRESS,
                new ImageResizeUtils.Resizer(image(150, 120)).resize(mApp, 200));
        // 400x50 exceeds the limit lengthwise but is still refused with IMAGE_SIZE_TOO_SMALL
        // rather than scaled.
        assertEquals(ImageResizeUtils.Status.IMAGE_SIZE_TOO_SMALL,
                new ImageResizeUtils.Resizer(image(400, 50)).resize(mApp, 200));
        // Points at a path in the cache directory that no test writes, so opening it fails.
        ImageResizeUtils.Resizer missing = new ImageResizeUtils.Resizer(
                new FileInputStreamWrapper(new File(mApp.getCacheDir(), "none.png").getPath()));
        assertEquals(ImageResizeUtils.Status.CANT_OPEN_SOURCE_FILE, missing.resize(mApp, 200));
        // After a failed open no result path is set, so callers get null rather than a stale file.
        assertNull(missing.getResultPath());
    }

    @Test
    public void sampleSizeIsThePowerOfTwoKeepingTheTargetSize() {
        // The sample is the largest power of two that keeps the size divided by it at or above the
        // target. 1999/2 = 999 falls below 1000, so the result is 1. 2000/2 = 1000 still fits, so
        // the result is 2. 4500/4 = 1125 fits but 4500/8 = 562 does not, so the result is 4.
        assertEquals(1, ImageResizeUtils.calculateInSampleSize(1999, 1000));
        assertEquals(2, ImageResizeUtils.calculateInSampleSize(2000, 1000));
        assertEquals(4, ImageResizeUtils.calculateInSampleSize(4500, 1000));
        // A target of zero still gives a sample size of 1.
        assertTrue(ImageResizeUtils.calculateInSampleSize(100, 0) == 1);
    }

    /**
     * Writes a blank ARGB PNG of the given size into a new temp file and wraps its path. The
     * stream is closed in finally even if compress fails.
     */
    private InputStreamWrapper image(int width, int height) throws IOException {
        File file = File.createTempFile("src", ".png", mApp.getCacheDir());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        return new FileInputStreamWrapper(file.getPath());
    }
}
