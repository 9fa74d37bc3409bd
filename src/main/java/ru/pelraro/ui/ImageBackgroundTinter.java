package ru.pelraro.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

/**
 * Tints a background picture with a theme colour, so the picture takes the screen's colour.
 */
public class ImageBackgroundTinter {

    private final ImageView mImageView;
    private final int mColor;

    private ImageBackgroundTinter(ImageView imageView, int color) {
        mImageView = imageView;
        mColor = color;
    }

    public static ImageBackgroundTinter create(Context context, ImageView imageView, int colorRes) {
        return new ImageBackgroundTinter(imageView, ContextCompat.getColor(context, colorRes));
    }

    /**
     * Does nothing when the layout has no background picture.
     */
    public void apply() {
        if (mImageView != null) {
            mImageView.setColorFilter(mColor, PorterDuff.Mode.MULTIPLY);
        }
    }
}
