/*
 * Checks the snap positions that IntervalPositionStrategy and BannerPosition compute from an
 * adapter's item count alone. adapterOf gives an adapter that only reports a count, and each test
 * compares the whole list of positions. The cases are evenly spaced banners, a first banner held
 * back to a minimum, a zero interval, and BannerPosition's one-after-another rows.
 */
package ru.pelraro.fragments.adapter;

import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IntervalPositionStrategyTest {

    /**
     * Only getItemCount matters here; no views are created in these tests, so onCreateViewHolder
     * returns null.
     */
    private static RecyclerView.Adapter adapterOf(final int count) {
        return new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return null;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return count;
            }
        };
    }

    @Test
    public void bannersStandEveryIntervalLettersCountingEarlierBanners() {
        IntervalPositionStrategy strategy = new IntervalPositionStrategy(2, 5, 0);
        // Three banners with arguments 2, 5, 0 fall at 2, 2+5+1=8 and 8+5+1=14: each gap is five
        // letters plus the banner placed before it.
        assertEquals(Arrays.asList(2, 8, 14), strategy.findSnapPositions(adapterOf(3)));
    }

    @Test
    public void firstBannerWaitsForTheLetterMinimum() {
        IntervalPositionStrategy strategy = new IntervalPositionStrategy(1, 3, 4);
        // Arguments 1, 3, 4 give 4 and then 4+3+1=8: the first banner moves from 1 to 4, and the
        // next one follows after three letters and one banner.
        assertEquals(Arrays.asList(4, 8), strategy.findSnapPositions(adapterOf(2)));
    }

    @Test
    public void noIntervalGivesOneBanner() {
        IntervalPositionStrategy strategy = new IntervalPositionStrategy(0, 0, 0);
        // With interval 0 a single position, 0, comes back even though the adapter reports three
        // items.
        assertEquals(Collections.singletonList(0), strategy.findSnapPositions(adapterOf(3)));
    }

    @Test
    public void bannerPositionPutsRowsOneAfterAnother() {
        // BannerPosition(0, 0) gives one position per item with no gaps, here 0, 1 and 2 for three
        // items.
        assertEquals(Arrays.asList(0, 1, 2), new BannerPosition(0, 0).findSnapPositions(adapterOf(3)));
    }
}
