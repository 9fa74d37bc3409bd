package ru.pelraro.fragments.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

/**
 * The round avatar of an account in the account list; it shows whether the account is the
 * current one through its selected state.
 */
public class AccountImageView extends RoundedImageView {

    public AccountImageView(Context context) {
        super(context);
    }

    public AccountImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AccountImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Makes the view round; holders call it once, after they find the view.
     */
    public void init() {
        // A radius larger than half the side clips the image to a circle.
        setCornerRadius(Float.MAX_VALUE);
        initAppearance();
    }

    /**
     * The bitmap shown now, or null when the view shows no bitmap.
     */
    @Nullable
    public Bitmap getBitmap() {
        Drawable drawable = getDrawable();
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    public void setSelectedState(boolean selected) {
        setSelected(selected);
    }
}
