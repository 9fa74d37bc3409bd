/*
 * Checks ActionBarHelper.ScrollEventHandler with a threshold of 10 against callbacks that record
 * each visibility request in order. The tests cover sums that pass the threshold, a change of
 * direction that resets the sum, and a VisibilityChecker added to the callbacks that stops hiding.
 */
package ru.pelraro.uikit.actionbar;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ScrollEventHandlerTest {

    /**
     * Collects, in order, each value passed to onVisibilityChanged.
     */
    private final List<Boolean> mRequests = new ArrayList<>();
    private ActionBarHelper.ActionBarCallbacks mListener;
    private ActionBarHelper.ScrollEventHandler mHandler;

    @Before
    public void setUp() {
        mListener = new ActionBarHelper.ActionBarCallbacks() {
            @Override
            public void onVisibilityChanged(boolean visible) {
                mRequests.add(visible);
            }
        };
        // With a threshold of 10, scrolls of 6 and 6 add up to 12 and pass it, while 8 does not.
        mHandler = new ActionBarHelper.ScrollEventHandler(mListener, 10);
    }

    @Test
    public void scrollingDownPastThresholdHidesAndUpShows() {
        mHandler.handleScroll(6);
        assertTrue(mRequests.isEmpty());
        mHandler.handleScroll(6);
        mHandler.handleScroll(-12);
        assertEquals(List.of(false, true), mRequests);
    }

    @Test
    public void turningRoundStartsTheSumAgain() {
        mHandler.handleScroll(8);
        mHandler.handleScroll(-8);
        mHandler.handleScroll(8);
        assertTrue(mRequests.isEmpty());
    }

    @Test
    public void checkerThatRefusesKeepsToolbarUntilRemoved() {
        // While this checker is registered and returns false, hide requests are refused.
        ActionBarHelper.VisibilityChecker atTop = () -> false;
        mListener.addVisibilityChecker(atTop);
        mHandler.handleScroll(20);
        mHandler.handleScroll(-20);
        // Only the show request was recorded; the hide was held back.
        assertEquals(List.of(true), mRequests);

        mListener.removeVisibilityChecker(atTop);
        mHandler.handleScroll(20);
        // With the checker removed, scrolling down hides again.
        assertEquals(List.of(true, false), mRequests);
    }
}
