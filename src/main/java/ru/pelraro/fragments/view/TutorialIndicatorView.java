/*
 * Keeps the page count and the selected index in the adapter, which binds one oval dot per page
 * and colours it by whether its position is the selected one. setViewPager loads both values and
 * redraws every dot; onPageSelected then redraws only the old and the new dot. Scroll progress is
 * ignored, so the highlight jumps when a page is selected. The view does not register itself; its
 * holder must add it to the pager as a page change listener.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Row of dots under a pager, one per page; the dot of the current page is white, the others are
 * dark. It follows the pager as its page change listener.
 */
public class TutorialIndicatorView extends RecyclerView implements ViewPager.OnPageChangeListener {

    private static final int DOT_SIZE_DP = 8;
    private static final int DOT_MARGIN_DP = 4;
    private static final int DOT_COLOR = 0xFF1B5E20;

    private final DotsAdapter mAdapter = new DotsAdapter();

    public TutorialIndicatorView(Context context) {
        this(context, null);
    }

    public TutorialIndicatorView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setAdapter(mAdapter);
    }

    /**
     * Takes the page count and the current page from the pager.
     */
    public void setViewPager(ViewPager viewPager) {
        // A pager with no adapter gives zero dots.
        mAdapter.mCount = viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
        mAdapter.mSelected = viewPager.getCurrentItem();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        int previous = mAdapter.mSelected;
        mAdapter.mSelected = position;
        // Only the two dots whose colour changes are rebound; when position equals previous, the
        // same dot is simply notified twice.
        mAdapter.notifyItemChanged(previous);
        mAdapter.notifyItemChanged(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    private static class DotsAdapter extends RecyclerView.Adapter<DotHolder> {
        private int mCount;
        private int mSelected;

        @Override
        public DotHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Size and margin are converted from dp: at density 2.0 a dot is 16 px wide with 8 px
            // margins, so neighbouring dots are 16 px apart edge to edge.
            float density = parent.getResources().getDisplayMetrics().density;
            int size = Math.round(DOT_SIZE_DP * density);
            int margin = Math.round(DOT_MARGIN_DP * density);
            // Each holder owns its own drawable, so setting the colour in onBindViewHolder changes
            // only that dot.
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            View view = new View(parent.getContext());
            view.setBackground(dot);
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(size, size);
            params.setMargins(margin, margin, margin, margin);
            view.setLayoutParams(params);
            return new DotHolder(view);
        }

        @Override
        public void onBindViewHolder(DotHolder holder, int position) {
            ((GradientDrawable) holder.itemView.getBackground()).setColor(position == mSelected ? Color.WHITE : DOT_COLOR);
        }

        @Override
        public int getItemCount() {
            return mCount;
        }
    }

    private static class DotHolder extends RecyclerView.ViewHolder {
        DotHolder(View itemView) {
            super(itemView);
        }
    }
}
