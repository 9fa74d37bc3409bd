/*
 * Horizontal LinearLayoutManager for a carousel of account items that, once the adapter holds at
 * least the configured overscroll limit of items, shrinks and fades partly visible items at either
 * edge while the user scrolls. Each partly visible item gets a scale derived from its current
 * scale and the scroll delta, clamped to between 0.8 and 1, plus an alpha and a vertical shift for
 * its corner view. Fully visible items are restored to full scale during the scroll, after each
 * layout pass and when scrolling stops. Each item's two scaled views are looked up once and kept
 * in the item view's tag.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.my.mail.R;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "CarouselLayoutManager")
public class CarouselLayoutManager extends LinearLayoutManager {
    private static final Log log = Log.getLog(CarouselLayoutManager.class);
    private final Context context;
    private final int overscrollLimit;
    private final float minScale;
    private final float maxScale = 1f;
    /**
     * Example: a min size of 40 px and a max size of 60 px give (20 + 30) * 4 = 200 px, the scroll
     * distance over which the scale falls from 1 to the minimum.
     */
    private final float scrollRange;

    public CarouselLayoutManager(Context context, int orientation, boolean b) {
        super(context, orientation, b);

        this.overscrollLimit = context.getResources().getInteger(R.integer.account_avatar_overscroll_limit);
        this.context = context;

        scrollRange = (this.context.getResources().getDimensionPixelSize(R.dimen.account_item_min_size) / 2 +
                this.context.getResources().getDimensionPixelSize(R.dimen.account_item_max_size) / 2) * 4;

        this.minScale = 0.8f;
    }


    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        // Restores full scale only once a fling or drag has settled, so items left mid-scale by
        // the last scroll step are fixed.
        if (state == RecyclerView.SCROLL_STATE_IDLE) {
            updateVisibleItems();
        }
    }

    @Override
    public void onLayoutCompleted(RecyclerView.State state) {
        super.onLayoutCompleted(state);
        updateVisibleItems();
    }

    private void updateVisibleItems() {
        for (int i = findFirstVisibleItemPosition(); i <= findLastVisibleItemPosition(); i++) {
            final ItemViews itemViews = getItemHolder(i);

            if (i >= findFirstCompletelyVisibleItemPosition() &&
                    i <= findLastCompletelyVisibleItemPosition() && itemViews != null) {
                resetItem(itemViews);
            }
        }
    }

    private void resetItem(ItemViews itemViews) {
        setItemScale(1f, 1f, itemViews.avatarLayout, itemViews.cornerView);
        itemViews.cornerView.setTranslationY(0f);
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        final int orientation = getOrientation();
        // With fewer items than the limit, scrolling is left to the base class and no scaling
        // happens.
        if (orientation == HORIZONTAL && isBelowOverscrollLimit()) {
            return super.scrollHorizontallyBy(dx, recycler, state);
        }
        if (orientation == HORIZONTAL) {
            final float scrollRange = this.scrollRange * maxScale;
            // Shadows the field: here it is 1 - 0.8 = 0.2, the value the interpolation moves
            // toward, while the clamp in the scale methods still uses the field's 0.8.
            final float minScale = 1f - this.minScale;
            int scrolled = super.scrollHorizontallyBy(dx, recycler, state);

            int i;
            for (i = findFirstVisibleItemPosition(); i <= findLastVisibleItemPosition(); i++) {
                final ItemViews itemViews = getItemHolder(i);

                if (itemViews == null) {
                    // An item without a view stops the pass, so later items keep their previous
                    // scale for this step.
                    return scrolled;
                }
                final float scaleY = itemViews.avatarLayout.getScaleX();
                // Maps the current scale back to a scroll offset; with scale 0.9 and range 200, f
                // = (-0.1 * 200) / (0.2 - 1) = 25.
                float f = (scaleY - 1) * (scrollRange - 0) / (minScale - 1) + 0;
                // Continuing the example with dx = 10, prevFactor = 1 - 0.8 * 15 / 200 = 0.94 and
                // nextFactor = 1 - 0.8 * 35 / 200 = 0.86.
                float prevFactor = interpolate(0, scrollRange, 1f, minScale, f - dx);
                float nextFactor = interpolate(0, scrollRange, 1f, minScale, f + dx);

                //Если айтем полностью видим - срезаем зум
                if (i >= findFirstCompletelyVisibleItemPosition() && i <= findLastCompletelyVisibleItemPosition()) {
                    resetItem(itemViews);
                } else {
                    adjustItemOffset(dx, i, prevFactor, nextFactor);
                }
            }

            return scrolled;
        }
        // Vertical orientation never scrolls horizontally.
        return 0;
    }

    private void adjustItemOffset(int dx, int i, float prevFactor, float nextFactor) {
        // Items before the first fully visible one use nextFactor, and items after the last fully
        // visible one use prevFactor.
        if (i < findFirstCompletelyVisibleItemPosition()) {
            scaleHiddenItem(dx, i, nextFactor);
        } else if (i > findLastCompletelyVisibleItemPosition()) {
            scaleEdgeItem(dx, i, prevFactor);
        }
    }

    private void scaleEdgeItem(int dx, int i, float scaleEdge) {
        final int dir = dx > 0 ? 1 : -1;
        final float scale = Math.max(Math.min(scaleEdge, 1f), minScale);
        final ItemViews snapEdgeItem = getItemHolder(i);
        float diff = (snapEdgeItem.cornerView.getScaleY() - Math.min(scaleEdge, 1f)) * dir;
        final int height = snapEdgeItem.cornerView.getHeight();
        setItemScale(scale, scale, snapEdgeItem.avatarLayout, snapEdgeItem.cornerView);
        // Shifts the corner by half the height lost to scaling, e.g. height 100 at scale 0.9 gives
        // 5 px; the sign depends on the scroll direction and whether the scale is falling, and is
        // the reverse of scaleHiddenItem's.
        snapEdgeItem.cornerView.setTranslationY(((height - height * scale) / 2f) * (diff > 0 ? -1 : 1));
    }

    @Nullable
    private ItemViews getItemHolder(int i) {
        View item = findViewByPosition(i);

        if (item == null) {
            // When no view is bound to that adapter position, this falls back to the child at
            // index i of the current layout.
            item = getChildAt(i);
        }

        if (item == null) {
            return null;
        }

        // The tag is expected to be either unset or an ItemViews set here.
        ItemViews tag = (ItemViews) item.getTag();

        if(tag == null){
            tag = new ItemViews(item);
            item.setTag(tag);
        }

        return tag;
    }

    public boolean isBelowOverscrollLimit() {
        return !hasEnoughItems();
    }

    private void scaleHiddenItem(int dx, int i, float scaleEdge) {
        final int dir = dx > 0 ? 1 : -1;
        final float scale = Math.max(Math.min(scaleEdge, 1f), minScale);
        final ItemViews prevNextItem = getItemHolder(i);
        final int height = prevNextItem.cornerView.getHeight();
        float diff = (prevNextItem.cornerView.getScaleY() - Math.min(scaleEdge, 1f)) * dir;
        setItemScale(scale, scale, prevNextItem.avatarLayout, prevNextItem.cornerView);
        prevNextItem.cornerView.setTranslationY(((height - height * scale) / 2f) * (diff > 0 ? 1 : -1));
    }

    private void setItemScale(float scaleX, float scaleY, View... views) {
        for (View view : views) {
            view.setScaleX(scaleX);
            view.setScaleY(scaleY);
            // Alpha falls to 0 at the minimum scale and is 1 at full scale; at 0.9 it is (0.1 /
            // 0.2) * 0.9 = 0.45.
            view.setAlpha((scaleY - minScale) / (1f - minScale) * scaleY);
        }
    }

    private boolean hasEnoughItems() {
        return getItemCount() >= overscrollLimit;
    }

    private float interpolate(float srcStart, float srcEnd, float targetStart, float targetEnd, float srcPoint) {
        // Linear map of srcPoint from the source range to the target range; points outside the
        // source range extrapolate past the target ends.
        return targetStart + (targetEnd - targetStart) * (srcPoint - srcStart) / (srcEnd - srcStart);
    }

    private static class ItemViews{
        private final View avatarLayout;
        private final View cornerView;

        private ItemViews(View view) {
            avatarLayout= view.findViewById(R.id.account_ava_layout);
            cornerView = view.findViewById(R.id.selected_account_corner);
        }
    }
}
