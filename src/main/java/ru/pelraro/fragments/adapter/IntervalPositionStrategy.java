package ru.pelraro.fragments.adapter;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Places banners among the letters: the first after firstPosition letters, then one after every
 * interval letters. A list shorter than letterInjectionMin letters gets none: the combined list
 * drops positions it does not reach, so the first banner never stands before that many letters.
 */
public class IntervalPositionStrategy implements SnapController {

    private final int mFirstPosition;
    private final int mInterval;
    private final int mLetterInjectionMin;

    public IntervalPositionStrategy(int firstPosition, int interval, int letterInjectionMin) {
        mFirstPosition = Math.max(0, firstPosition);
        mInterval = Math.max(0, interval);
        mLetterInjectionMin = Math.max(0, letterInjectionMin);
    }

    @Override
    public boolean isSnapEnabled() {
        return false;
    }

    /**
     * Banner i stands after first + i * interval letters and after the i banners before it.
     */
    @Override
    public List<Integer> findSnapPositions(RecyclerView.Adapter<? extends ItemSelectionListener> adapter) {
        List<Integer> positions = new ArrayList<>();
        int count = adapter == null ? 0 : adapter.getItemCount();
        int first = Math.max(mFirstPosition, mLetterInjectionMin);
        for (int i = 0; i < count; i++) {
            positions.add(first + i * mInterval + i);
            if (mInterval == 0) {
                // without an interval there is room for one banner only
                break;
            }
        }
        return positions;
    }

    /**
     * Two banners may not stand closer than the interval.
     */
    @Override
    public boolean canSnapBetween(int fromPosition, int toPosition) {
        return Math.abs(toPosition - fromPosition) > mInterval;
    }

    @Override
    public int getSnapOffset() {
        return mFirstPosition;
    }

    @Override
    public boolean isAttached() {
        return true;
    }
}
