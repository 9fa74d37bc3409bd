package ru.pelraro.fragments.utils;

import android.view.MotionEvent;

/**
 * Pointer coordinates of a touch event, safe against a pointer index the event no longer has.
 */
public final class TouchUtils {

    private TouchUtils() {
    }

    /**
     * An index out of range (the pointer went up in between) gives the first pointer's x.
     */
    public static float getX(MotionEvent event, int pointerIndex) {
        return event.getX(validIndex(event, pointerIndex));
    }

    public static float getY(MotionEvent event, int pointerIndex) {
        return event.getY(validIndex(event, pointerIndex));
    }

    private static int validIndex(MotionEvent event, int pointerIndex) {
        return pointerIndex >= 0 && pointerIndex < event.getPointerCount() ? pointerIndex : 0;
    }
}
