package ru.pelraro.fragments.adapter;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Puts the rows of an adapter at a fixed place of the combined list: the first at the given
 * position, each next one after the given number of rows.
 */
public class BannerPosition implements SnapController {

    private final int mPosition;
    private final int mInterval;

    public BannerPosition(int position, int interval) {
        mPosition = position;
        mInterval = interval;
    }

    @Override
    public boolean isSnapEnabled() {
        return false;
    }

    /**
     * Row i goes to position + i * (interval + 1): each earlier row already takes a place.
     */
    @Override
    public List<Integer> findSnapPositions(RecyclerView.Adapter<? extends ItemSelectionListener> adapter) {
        List<Integer> positions = new ArrayList<>();
        int count = adapter == null ? 0 : adapter.getItemCount();
        for (int i = 0; i < count; i++) {
            positions.add(mPosition + i * (mInterval + 1));
        }
        return positions;
    }

    @Override
    public boolean canSnapBetween(int fromPosition, int toPosition) {
        return true;
    }

    @Override
    public int getSnapOffset() {
        return 0;
    }

    @Override
    public boolean isAttached() {
        return true;
    }
}
