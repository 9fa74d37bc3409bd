package ru.pelraro.fragments.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Wraps a list and toggles the selection of the row the user taps, through its ItemSelector. With
 * no selector set, touches pass through untouched.
 */
public class MultiSelectViewGroup extends FrameLayout {

    private final GestureDetector mGestureDetector;
    private ItemSelector<?> mItemSelector;

    public MultiSelectViewGroup(Context context) {
        this(context, null);
    }

    public MultiSelectViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return mItemSelector != null && mItemSelector.toggleAt(e.getRawX(), e.getRawY());
            }
        });
    }

    public void setItemSelector(ItemSelector<?> itemSelector) {
        mItemSelector = itemSelector;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mItemSelector != null) {
            // The list keeps the gesture (scrolling); the detector only watches for taps.
            mGestureDetector.onTouchEvent(ev);
        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Maps the rows of a list to item ids and keeps their selected state.
     */
    public abstract static class ItemSelector<V extends ViewGroup> {

        private final V mView;

        public ItemSelector(V view) {
            mView = view;
        }

        public V getView() {
            return mView;
        }

        protected abstract long itemIdOf(View view);

        public abstract void onItemSelected(long itemId);

        public abstract void onItemDeselected(long itemId);

        public abstract boolean isItemSelected(long itemId);

        /**
         * Toggles the row under the given screen point; false when there is none.
         */
        boolean toggleAt(float rawX, float rawY) {
            Rect bounds = new Rect();
            int[] location = new int[2];
            for (int i = 0; i < mView.getChildCount(); i++) {
                View child = mView.getChildAt(i);
                child.getLocationOnScreen(location);
                bounds.set(location[0], location[1], location[0] + child.getWidth(), location[1] + child.getHeight());
                if (child.getVisibility() == View.VISIBLE && bounds.contains((int) rawX, (int) rawY)) {
                    long itemId = itemIdOf(child);
                    if (isItemSelected(itemId)) {
                        onItemDeselected(itemId);
                    } else {
                        onItemSelected(itemId);
                    }
                    return true;
                }
            }
            return false;
        }
    }
}
