/*
 * Snap controller that never snaps, has a zero offset and always reports itself attached. It
 * returns a list of positions set from outside, whatever adapter is passed in. It allows a snap
 * between two indices only by looking at the second one against a threshold. Equality and the hash
 * code use only the positions, so two instances that differ only in threshold are equal.
 */
package ru.pelraro.fragments.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

public class FixedPositionsStrategy implements SnapController {

    /**
     * Starts as an empty immutable list; setPositions stores the given list itself, not a copy.
     */
    private List<Integer> positions = Collections.emptyList();
    private int threshold;

    public void setPositions(@NonNull List<Integer> positions) {
        this.positions = positions;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    @Override
    public boolean isSnapEnabled() {
        return false;
    }

    @Override
    public int getSnapOffset() {
        return 0;
    }

    @Override
    public boolean isAttached() {
        return true;
    }

    @Override
    public List<Integer> findSnapPositions(RecyclerView.Adapter<? extends ItemSelectionListener> adapter) {
        return positions;
    }

    @Override
    public boolean canSnapBetween(int firstIndex, int certainIndex) {
        // firstIndex is ignored. With threshold 3, index 2 gives false and index 3 gives true. The
        // threshold defaults to 0, so any non-negative index passes.
        return certainIndex >= threshold;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }

        FixedPositionsStrategy that = (FixedPositionsStrategy) object;

        return positions.equals(that.positions);
    }

    @Override
    public int hashCode() {
        return positions.hashCode();
    }
}
