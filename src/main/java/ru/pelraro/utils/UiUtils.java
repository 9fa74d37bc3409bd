/*
 * Converts dp to whole pixels by the display density: 10dp at density 1.5 gives 15.0, rounded to
 * 15.
 */
package ru.pelraro.utils;

import android.content.Context;
import android.util.TypedValue;

public class UiUtils {

    private UiUtils() {
    }

    public static int dpToPx(float dp, Context context) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }
}
