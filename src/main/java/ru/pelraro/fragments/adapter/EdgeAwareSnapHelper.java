/*
 * Snaps a horizontal list like LinearSnapHelper, except when the first or last adapter item is
 * fully visible. Then it returns no move, so the list can rest at its edges instead of being
 * pulled back to a snap point.
 */
package ru.pelraro.fragments.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class EdgeAwareSnapHelper extends LinearSnapHelper {
    private final LinearLayoutManager layoutManager;
    private final AccountsRecyclerAdapter adapter;

    public EdgeAwareSnapHelper(LinearLayoutManager layoutManager, AccountsRecyclerAdapter adapter) {
        this.layoutManager = layoutManager;
        this.adapter = adapter;
    }

    @Override
    public int[] calculateDistanceToFinalSnap(@NonNull RecyclerView.LayoutManager layoutManager, @NonNull View targetView) {
        // Uses the layout manager given to the constructor, not the parameter, and the adapter's
        // current item count.
        if (this.layoutManager.findFirstCompletelyVisibleItemPosition() == 0
                || this.layoutManager.findLastCompletelyVisibleItemPosition() == adapter.getItemCount() - 1) {
            return new int[]{0,0};
        }
        return super.calculateDistanceToFinalSnap(layoutManager, targetView);
    }
}
