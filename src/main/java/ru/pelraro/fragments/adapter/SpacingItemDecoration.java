/*
 * Adds half the spacing on every side of each item. Neighbours are then a full spacing apart and
 * the outer edges get half. Integer division drops odd remainders: a spacing of 5 gives 2 on each
 * side.
 */
package ru.pelraro.fragments.adapter;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    private int horizontalSpacing;
    private int verticalSpacing;

    public SpacingItemDecoration(int horizontalSpacing, int verticalSpacing) {
        this.horizontalSpacing = horizontalSpacing;
        this.verticalSpacing = verticalSpacing;
    }
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.left = horizontalSpacing / 2;
        outRect.right  = horizontalSpacing / 2;

        outRect.top    = verticalSpacing / 2;
        outRect.bottom = verticalSpacing / 2;
    }
}
