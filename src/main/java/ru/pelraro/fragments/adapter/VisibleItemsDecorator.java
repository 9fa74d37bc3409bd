/*
 * Measures how long each list item stays visible and reports each item once to a
 * ScrollTrackingListener. Each pass comes from onDrawOver or processViews and reads the first and
 * last visible positions, then trims edge rows that are not visible enough. For each remaining
 * item, it adds the time since the previous pass to that item's BannerTimer if the item was
 * visible then too. When TimerCompletedPredicate accepts a timer, the listener gets the item's
 * masked id. The layout manager and the visible positions sit in fields only for the length of a
 * pass.
 */
package ru.pelraro.fragments.adapter;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.pelraro.fragments.ScrollTrackingListener;
import ru.pelraro.fragments.mailbox.BannerTimer;
import ru.pelraro.fragments.mailbox.BannerTimerFactory;
import ru.pelraro.fragments.mailbox.TimerCompletedPredicate;

public class VisibleItemsDecorator extends RecyclerView.ItemDecoration {

    @Nullable
    private LinearLayoutManager layoutManager;
    private int firstVisible;
    private int lastVisible;
    private int maxVisible;
    /**
     * Timers and reported ids are never removed, so an item counts as reported for the rest of
     * this decorator's life.
     */
    private final Map<Long, BannerTimer> viewTimes = new HashMap<Long, BannerTimer>();
    private final Set<Long> reported = new HashSet<Long>();
    private Set<Long> shownLastPass = new HashSet<Long>();
    private final TimerCompletedPredicate checker = new TimerCompletedPredicate();
    private final BannerTimerFactory timer = new BannerTimerFactory();
    @Nullable
    private ScrollTrackingListener listener;

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Frames laid out right after a structural adapter change are skipped, and timers wait for
        // the next such frame.
        if (state.didStructureChange()) return;
        super.onDrawOver(c, parent, state);
        updateVisible(parent);
    }

    public void processViews(RecyclerView recyclerView) {
        updateVisible(recyclerView);
    }

    public void setListener(ScrollTrackingListener listener) {
        this.listener = listener;
    }

    private void updateVisible(RecyclerView recyclerView) {
        try {

            // Any other layout manager throws ClassCastException; GridLayoutManager passes because
            // it extends LinearLayoutManager.
            layoutManager = getLinearLayoutManager(recyclerView);
            firstVisible = layoutManager.findFirstVisibleItemPosition();
            lastVisible = layoutManager.findLastVisibleItemPosition();
            if (lastVisible > maxVisible) {
                maxVisible = lastVisible;
            }

            // This timer is used only for its limit, the minimum visible share in percent for edge
            // rows.
            BannerTimer timer = this.timer.createDefault();
            trackViews(recyclerView, timer);

        } finally {
            // Cleared in finally, so the helpers' reference is held only during a pass, even if
            // tracking throws.
            layoutManager = null;
        }
    }

    private LinearLayoutManager getLinearLayoutManager(RecyclerView recyclerView) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (!(layoutManager instanceof LinearLayoutManager)) {
            throw new ClassCastException("CardsListItemDecorator should be used for recyclerView with LinearLayoutManager only");
        }
        return (LinearLayoutManager) layoutManager;
    }

    private void trackViews(RecyclerView recyclerView, BannerTimer timer) {
        final int minPercentsForView = timer.getLimit();
        final int firstVisible = getFirstPosition(minPercentsForView);
        final int lastVisible = getLastPosition(minPercentsForView);
        final Set<Long> shownNow = new HashSet<Long>();
        // Example with no items: both positions are -1, no view is found, so first becomes 0 and
        // last -2, and the loop does not run.
        for (int i = firstVisible; i <= lastVisible; i++) {
            if (recyclerView.getAdapter().getItemId(i) == -1) {
                continue;
            }
            final long viewKey = CompositeAdapter.maskItemId(recyclerView.getAdapter().getItemId(i));
            shownNow.add(viewKey);

            if (!viewTimes.keySet().contains(viewKey)) {
                // A new key gets its own default timer, so items first seen in the same
                // pass do not share a timer object.
                BannerTimer itemTimer = this.timer.createDefault();
                // A first sighting only starts the clock, so an item can be reported on a later
                // pass at the earliest.
                itemTimer.setStartTime(System.currentTimeMillis());
                viewTimes.put(viewKey, itemTimer);
            } else {
                BannerTimer bannerTimer = viewTimes.get(viewKey);
                long oldTime = bannerTimer.getStartTime();
                // Adds the time since the last pass if the item was visible then, then restarts
                // the clock, so time accumulates only across passes where the item is visible.
                if (shownLastPass.contains(viewKey)) {
                    // Example: an item seen at 1000 ms and again at 1016 ms gains 16 ms. If it
                    // then leaves and returns at 5000 ms, nothing is added for the gap.
                    bannerTimer.addElapsed(System.currentTimeMillis() - oldTime);
                }

                bannerTimer.setStartTime(System.currentTimeMillis());

                // Marking happens only with a listener set, so an item that completed while none
                // was set is still reported once one is.
                if (listener != null && !reported.contains(viewKey) && checker.isCompleted(bannerTimer)) {
                    reported.add(viewKey);
                    listener.onItemShown(viewKey);
                }
            }

        }
        shownLastPass = shownNow;

    }

    private int getFirstPosition(int percentsForView) {
        int middlePosition = getMiddlePosition();
        if (isVisibleEnough(firstVisible, middlePosition, percentsForView)) {
            return firstVisible;
        } else {
            return firstVisible + 1;
        }
    }

    private int getLastPosition(int percentsForView) {
        int middlePosition = getMiddlePosition();
        if (isVisibleEnough(lastVisible, middlePosition, percentsForView)) {
            return lastVisible;
        } else {
            return lastVisible - 1;
        }
    }

    private int getMiddlePosition() {
        // Example: first 3 and last 8 give middle 5 by integer division.
        return (firstVisible + lastVisible) / 2;
    }

    private boolean isVisibleEnough(int position, int middle, int percentForView) {
        View viewForPosition = layoutManager.findViewByPosition(position);
        if (viewForPosition == null) {
            return false;
        }
        Rect firstViewRect = new Rect();
        viewForPosition.getLocalVisibleRect(firstViewRect);
        Rect middleViewRect = new Rect();
        layoutManager.findViewByPosition(middle).getLocalVisibleRect(middleViewRect);

        // Example: an edge row showing 540 px of width next to a middle row 1080 px wide scores 50
        // and passes a limit of 50 or less; widths are compared, not heights.
        double visibilityPercents = firstViewRect.width() * 1.0 / middleViewRect.width() * 100;
        return visibilityPercents >= percentForView;
    }
}
