/*
 * Walks the view tree under a touch point, topmost child first, and reports whether a hit view can
 * scroll horizontally against the given direction.
 */
package ru.pelraro.fragments.view;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

/**
 * Checks whether the view under the given point, or one of its children,
 * can scroll horizontally against the given direction.
 */
public class ScrollTargetFinder {

    /**
     * Shared by nested calls; each loop pass resets it before reading it, so a recursive call
     * overwriting it does no harm.
     */
    private final Rect hitRect = new Rect();

    public boolean findScrollTarget(View rootScrollView, boolean isOnViewGroup, int direction, int justX, int justY) {
        if (rootScrollView instanceof ViewGroup) {
            ViewGroup vgRoot = (ViewGroup) rootScrollView;
            int offsetX = rootScrollView.getScrollX();
            int offsetY = rootScrollView.getScrollY();
            for (int i = vgRoot.getChildCount() - 1; i >= 0; i--) {
                View child = vgRoot.getChildAt(i);
                hitRect.set(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
                // Adds the child's translation and subtracts the parent's scroll: left 100,
                // translationX 10 and scrollX 30 give 80, so touch x 120 becomes child-local x 40.
                hitRect.offset((int) child.getTranslationX() - offsetX, (int) child.getTranslationY() - offsetY);
                if (hitRect.contains(justX, justY)) {
                    if (findScrollTarget(child, true, direction, justX - hitRect.left, justY - hitRect.top)) {
                        return true;
                    }
                }
            }
        }

        return isOnViewGroup && rootScrollView.canScrollHorizontally(-direction);
    }
}
