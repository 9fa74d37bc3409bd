/*
 * Draws section header drawables over a RecyclerView and dividers between sections, with the
 * header of the top section pinned at the top. The adapter supplies a header id per position; a
 * position starts a section when it is the first with a non-negative id or its id differs from the
 * previous one. getItemOffsets reserves divider space above each such position, and onDrawOver
 * paints the pinned header first and then the headers and dividers of the other visible children.
 */
package ru.pelraro.fragments.mailbox;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;

public class StickyHeaderDecoration extends RecyclerView.ItemDecoration {

    public interface StickyHeaderAdapter {

        int getHeaderId(int position);

        Drawable createHeaderDrawable(int position);

        Drawable getDividerDrawable();

        int getStickyOffset();

        int getItemCount();

    }

    private final StickyHeaderAdapter adapter;
    /**
     * One drawable per header id, created from the first position seen with that id and reused
     * after.
     */
    private final SparseArray<Drawable> drawableCache = new SparseArray<Drawable>();

    public StickyHeaderDecoration(StickyHeaderAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        int position = parent.getChildPosition(view);
        // Position 0 and positions not found, which are negative, get no offset.
        if (position <= 0) {
            return;
        }
        if (isHeaderPosition(position)) {
            outRect.top = adapter.getDividerDrawable().getIntrinsicHeight();
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        if (parent.getChildCount() <= 0 || adapter.getItemCount() <= 0) {
            return;
        }
        drawFirstHeader(c, parent);
        drawHeaders(c, parent);
    }

    private void drawFirstHeader(Canvas c, RecyclerView parent) {
        View child = parent.getChildAt(0);
        int position = parent.getChildPosition(child);
        if (adapter.getHeaderId(position) < 0) {
            return;
        }

        Drawable drawable = getHeaderDrawable(parent, position);
        int x = child.getRight() - drawable.getBounds().width();
        // The drawable's bounds set its offset from the child's right and top, so the adapter's
        // drawables need bounds set. Clamping the top at 0 keeps the header pinned while the first
        // child is partly scrolled off.
        int y = Math.max(child.getTop(), 0) + drawable.getBounds().height();

        // push the sticky header up while the next header scrolls into its place
        View nextChild = findStickyView(parent);
        if (nextChild != null) {
            int nextPos = parent.getChildPosition(nextChild);
            int yPos = parent.getLayoutManager().getDecoratedTop(nextChild) - child.getHeight();
            // Example: first child height 100 and next header's decorated top 60 give yPos -40, so
            // the pinned header moves 40 pixels up.
            if (nextPos > 0 && isHeaderPosition(nextPos) && yPos < 0) {
                y += yPos;
            }
        }
        drawAt(c, drawable, x, y);
    }

    private void drawHeaders(Canvas c, RecyclerView parent) {
        for (int i = 1; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildPosition(child);
            if (isHeaderPosition(position)) {
                Drawable drawable = getHeaderDrawable(parent, position);
                int x = child.getRight() - drawable.getBounds().width();
                int y = child.getTop() + drawable.getBounds().height();
                drawAt(c, drawable, x, y);
                // Only children past the sticky offset index get a divider, drawn in the gap
                // getItemOffsets reserved above the child.
                if (i > adapter.getStickyOffset()) {
                    Drawable divider = adapter.getDividerDrawable();
                    divider.setBounds(0, 0, child.getRight(), divider.getIntrinsicHeight());
                    int dividerY = child.getTop() - divider.getIntrinsicHeight();
                    drawAt(c, divider, 0, dividerY);
                }
            }
        }
    }

    private void drawAt(Canvas canvas, Drawable drawable, int x, int y) {
        canvas.save();
        canvas.translate(x, y);
        drawable.draw(canvas);
        canvas.restore();
    }

    private View findStickyView(RecyclerView parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int top = parent.getLayoutManager().getDecoratedTop(child);
            // The first child whose decorated top is below the list's top edge.
            if (top > 0) {
                return child;
            }
        }
        return null;
    }

    public Drawable getHeaderDrawable(RecyclerView parent, int position) {
        int key = adapter.getHeaderId(position);
        Drawable drawable;
        if ((drawable = drawableCache.get(key)) == null) {
            drawable = adapter.createHeaderDrawable(position);
            drawableCache.put(key, drawable);
        }
        return drawable;
    }

    private boolean isHeaderPosition(int position) {
        // Each call scans the adapter from position 0 to find the first header. Example: ids -1,
        // 5, 5, 7 make positions 1 and 3 headers, but not 2.
        int stickyHeaderPosition = findFirstHeaderPosition();
        if (stickyHeaderPosition == position) {
            return true;
        }
        if (adapter.getHeaderId(position) < 0) {
            return false;
        }
        if (position > 0 && position < adapter.getItemCount()) {
            return adapter.getHeaderId(position) != adapter.getHeaderId(position - 1);
        }
        return false;
    }

    private int findFirstHeaderPosition() {
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getHeaderId(i) >= 0) {
                return i;
            }
        }
        return -1;
    }

}
