package ru.pelraro.fragments.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view that turns its picture by the EXIF orientation of the loaded thumbnail.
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
        if (mOrientation != 0) {
            float cx = drawable.getIntrinsicWidth() / 2f;
            float cy = drawable.getIntrinsicHeight() / 2f;
            matrix.postRotate(mOrientation, cx, cy);
            // Turned by 90 or 270 degrees the picture swaps its sides: move it back to the origin.
            if (mOrientation % 180 != 0) {
                matrix.postTranslate(cy - cx, cx - cy);
            }
        }
        setImageMatrix(matrix);
    }
}
