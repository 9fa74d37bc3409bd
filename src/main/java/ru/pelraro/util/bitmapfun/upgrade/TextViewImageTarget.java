package ru.pelraro.util.bitmapfun.upgrade;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Image target with a title view that is shown only once the image is there.
 */
public class TextViewImageTarget extends ImageViewTarget {

    private final TextView mTitleView;

    public TextViewImageTarget(ImageView imageView, TextView titleView) {
        super(imageView);
        mTitleView = titleView;
    }

    @Override
    void onLoadingStarted() {
        super.onLoadingStarted();
        mTitleView.setVisibility(View.GONE);
    }

    @Override
    void onLoaded(Bitmap bitmap) {
        super.onLoaded(bitmap);
        mTitleView.setVisibility(View.VISIBLE);
    }
}
