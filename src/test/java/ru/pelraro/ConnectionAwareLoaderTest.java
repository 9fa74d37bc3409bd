/*
 * Checks, as a plain JUnit test, which task a ConnectionAwareLoader built with two quality rules
 * and a fallback hands back for a given connection quality.
 */
package ru.pelraro;

import com.facebook.network.connectionclass.ConnectionQuality;

import org.junit.Test;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertSame;

public class ConnectionAwareLoaderTest {

    private final Callable<String> mGood = new Constant("good");
    private final Callable<String> mExcellent = new Constant("excellent");
    private final Callable<String> mOtherwise = new Constant("otherwise");

    @Test
    public void picksTaskOfBestQualityReachedElseOtherwise() {
        ConnectionAwareLoader<String> loader = new ConnectionAwareLoader.ConnectionAwareLoaderBuilder<String>(null)
                .whenQuality(ConnectionQuality.GOOD, mGood)
                .whenQuality(ConnectionQuality.EXCELLENT, mExcellent)
                .otherwise(mOtherwise)
                .build();

        // assertSame requires the very Callable given to the builder, not just an equal result;
        // EXCELLENT and GOOD each get their own task.
        assertSame(mExcellent, loader.selectTask(ConnectionQuality.EXCELLENT));
        assertSame(mGood, loader.selectTask(ConnectionQuality.GOOD));
        // Qualities with no rule, MODERATE and UNKNOWN here, fall back to the otherwise task.
        assertSame(mOtherwise, loader.selectTask(ConnectionQuality.MODERATE));
        assertSame(mOtherwise, loader.selectTask(ConnectionQuality.UNKNOWN));
    }

    /**
     * Never run here; separate instances give each rule an identity to compare.
     */
    private static class Constant implements Callable<String> {
        private final String mValue;

        Constant(String value) {
            mValue = value;
        }

        @Override
        public String call() {
            return mValue;
        }
    }
}
