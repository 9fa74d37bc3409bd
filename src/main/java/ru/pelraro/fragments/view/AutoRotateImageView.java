package ru.pelraro.fragments.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view that turns its picture by the EXIF orientation of the loaded thumbnail and scales it
 * to cover the view.
 */
public class AutoRotateImageView extends ImageView {

    private int mOrientation;

    public AutoRotateImageView(Context context) {
        super(context);
    }

    public AutoRotateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Resets a reused view: no rotation, the picture placed by the matrix.
     */
    public void prepare() {
        mOrientation = 0;
        setScaleType(ScaleType.MATRIX);
        setImageMatrix(new Matrix());
    }

    public void setOrientation(int orientation) {
        mOrientation = orientation;
        updateMatrix();
    }

    public int getOrientation() {
        return mOrientation;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateMatrix();
    }

    private void updateMatrix() {
        Drawable drawable = getDrawable();
        if (drawable == null || getScaleType() != ScaleType.MATRIX) {
            return;
        }
        Matrix matrix = new Matrix();
        float cx = drawable.getIntrinsicWidth() / 2f;
        float cy = drawable.getIntrinsicHeight() / 2f;
        // The turned picture covers the view, its middle in the view's middle; turned by 90 or 270
        // degrees it swaps its sides.
        boolean turned = mOrientation % 180 != 0;
        float scale = Math.max(getWidth() / (2 * (turned ? cy : cx)), getHeight() / (2 * (turned ? cx : cy)));
        matrix.postRotate(mOrientation, cx, cy);
        matrix.postScale(scale, scale, cx, cy);
        matrix.postTranslate(getWidth() / 2f - cx, getHeight() / 2f - cy);
        setImageMatrix(matrix);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }
}
