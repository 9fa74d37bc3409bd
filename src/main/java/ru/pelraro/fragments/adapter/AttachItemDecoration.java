package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

/**
 * Keeps a gap between the rows of the horizontal attachment list; the first row gets none before it.
 */
public class AttachItemDecoration extends RecyclerView.ItemDecoration {

    private static final int SPACING_DP = 8;

    private final int mSpacing;

    public AttachItemDecoration(Context context) {
        mSpacing = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SPACING_DP,
                context.getResources().getDisplayMetrics()));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        outRect.set(position > 0 ? mSpacing : 0, 0, 0, 0);
    }
}
