/*
 * Describes a snapping controller: whether snapping is on and attached, which positions to snap
 * to, which jumps are allowed, and the offset to snap at.
 */
package ru.pelraro.fragments.adapter;

import android.support.v7.widget.RecyclerView;

import java.util.List;

public interface SnapController {
    boolean isSnapEnabled();
    List<Integer> findSnapPositions(RecyclerView.Adapter<? extends ItemSelectionListener> view);
    boolean canSnapBetween(int fromPosition, int toPosition);
    int getSnapOffset();
    boolean isAttached();
}
