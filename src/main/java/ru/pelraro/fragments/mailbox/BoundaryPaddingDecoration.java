package ru.pelraro.fragments.mailbox;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Adds the given padding above the first item and below the last one of a list, so its edges do
 * not touch the screen bounds; items in between are left as they are.
 */
public class BoundaryPaddingDecoration extends RecyclerView.ItemDecoration {

    private final int mPadding;

    public BoundaryPaddingDecoration(int padding) {
        mPadding = padding;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        if (position == 0) {
            outRect.top = mPadding;
        }
        if (position == state.getItemCount() - 1) {
            outRect.bottom = mPadding;
        }
    }
}
