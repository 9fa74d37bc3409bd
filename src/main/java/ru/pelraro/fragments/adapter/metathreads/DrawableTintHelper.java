package ru.pelraro.fragments.adapter.metathreads;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;

/**
 * Tints a drawable in place with a single color. Callers pass a mutate()d drawable, so the tint
 * does not leak to other users of the same resource.
 */
public final class DrawableTintHelper {

    private DrawableTintHelper() {
    }

    public static void tint(@NonNull Drawable drawable, @ColorInt int color) {
        // SRC_IN keeps the drawable's shape (alpha) and replaces its colors with the tint.
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
}
