/*
 * Exercises the disk image cache and its helpers: ImageCache eviction under a byte limit,
 * PreviewSource key derivation and BitmapDecoder's choice of sample size. The eviction test fixes
 * file modification times so recency does not depend on timing. It then reads one entry before
 * adding a third, so the cache must drop the other one.
 */
package ru.pelraro.util.bitmapfun.upgrade;

import android.app.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImageCacheTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void evictsLeastRecentlyUsedWhenOverLimit() throws Exception {
        // The limit is overridden to 20 bytes, so two 10-byte entries fill the cache and a third
        // forces one eviction.
        ImageCache cache = new ImageCache(new ImageCache.DiskCacheParams(mFolder.getRoot(), 1f) {
            @Override
            long getMaxSize() {
                return 20;
            }
        });
        PreviewSource first = new PreviewSource("http://h/1");
        PreviewSource second = new PreviewSource("http://h/2");
        File firstFile = cache.put(first, new ByteArrayInputStream(new byte[10]));
        File secondFile = cache.put(second, new ByteArrayInputStream(new byte[10]));
        // Fixed timestamps, first at 1000 and second at 2000, give a known starting order that
        // does not depend on how quickly the two writes ran.
        firstFile.setLastModified(1000);
        secondFile.setLastModified(2000);
        // reading the first entry makes the second one the oldest
        assertTrue(cache.getFile(null, first).exists());

        cache.put(new PreviewSource("http://h/3"), new ByteArrayInputStream(new byte[10]));

        // After the third 10-byte put the total would be 30, over the limit of 20, so one entry
        // goes: the one that was not read. That leaves 20 bytes.
        assertTrue(firstFile.exists());
        assertFalse(secondFile.exists());
        assertEquals(20, cache.getSize());
    }

    @Test
    public void keyDependsOnUrlAndSize() {
        // A 0 by 0 size gives the same key as no size at all, while a different size or a
        // different URL gives a different key.
        assertEquals(new PreviewSource("http://h/a").getKey(), new PreviewSource("http://h/a", 0, 0).getKey());
        assertNotEquals(new PreviewSource("http://h/a").getKey(), new PreviewSource("http://h/a", 64, 64).getKey());
        assertNotEquals(new PreviewSource("http://h/a").getKey(), new PreviewSource("http://h/b").getKey());
    }

    @Test
    public void sampleSizeKeepsBothSidesAtLeastRequested() {
        // A factor of 4 shrinks 4000 by 3000 to 1000 by 750, both still at least 500, whereas 8
        // would give 500 by 375. An image already smaller than requested, or a zero request, gets
        // 1.
        assertEquals(4, BitmapDecoder.calculateInSampleSize(4000, 3000, 500, 500));
        assertEquals(1, BitmapDecoder.calculateInSampleSize(300, 300, 500, 500));
        assertEquals(1, BitmapDecoder.calculateInSampleSize(4000, 3000, 0, 0));
    }
}
