package ru.pelraro.uikit.utils;

import android.graphics.Rect;
import android.view.TouchDelegate;
import android.view.View;

/**
 * Widens the touch area of a small view through its parent's TouchDelegate.
 */
public final class TouchDelegateUtils {

    private TouchDelegateUtils() {
    }

    /**
     * Adds {@code extra} pixels on each side once the view is laid out.
     */
    public static void expandTouchArea(final View view, final int extra) {
        final View parent = (View) view.getParent();
        if (parent == null) {
            return;
        }
        parent.post(new Runnable() {
            @Override
            public void run() {
                Rect area = new Rect();
                view.getHitRect(area);
                area.inset(-extra, -extra);
                parent.setTouchDelegate(new TouchDelegate(area, view));
            }
        });
    }
}
