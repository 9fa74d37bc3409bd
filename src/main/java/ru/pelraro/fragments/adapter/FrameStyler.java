/*
 * Styles a FramedImageView's frame as a ring with a transparent fill and a stroke of the given
 * color, as thick as ava_border_thickness. It also tags the view with that color under
 * tag_darken_screen_enabled.
 */
package ru.pelraro.fragments.adapter;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

import com.my.mail.R;

import ru.pelraro.fragments.view.FramedImageView;

public class FrameStyler {
    private final FramedImageView view;
    private final int color;

    private FrameStyler(FramedImageView view, int color) {
        this.view = view;
        this.color = color;
    }

    public static FrameStyler create(FramedImageView view, int color) {
        return new FrameStyler(view, color);
    }

    public void apply() {
        final int color = this.color;
        // The frame drawable must be a GradientDrawable, or this cast throws ClassCastException.
        GradientDrawable gradient = (GradientDrawable) view.getFrameDrawable();
        gradient.setStroke(view.getResources().getDimensionPixelSize(R.dimen.ava_border_thickness), color);
        gradient.setColor(Color.TRANSPARENT);
        view.setFrameDrawable(gradient);
        view.setTag(R.id.tag_darken_screen_enabled, color);
    }
}
