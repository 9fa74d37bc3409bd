/*
 * Builds the image matrix from the drawable's size, the rotation and the padded size of the view,
 * recomputing it in updateMatrix whenever any of these changes or scaling is switched on. Nothing
 * is applied until every input is usable, so the setters may be called in any order. The scale
 * type must already be MATRIX, since nothing here sets it.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view that, once scaling is enabled and its scale type is MATRIX, turns the picture by its
 * rotation and scales it to fill the view, cropping the overflow around the centre.
 */
public class ScalingImageView extends ImageView {

    private boolean mScalingEnabled;
    private int mImageRotation;
    /**
     * Size of the picture as the media store gives it; used while the drawable has no size.
     */
    private Point mImageSize;

    public ScalingImageView(Context context) {
        super(context);
    }

    public ScalingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void enableScaling() {
        mScalingEnabled = true;
        updateMatrix();
    }

    public void setImageRotation(int degrees) {
        mImageRotation = degrees;
        updateMatrix();
    }

    public int getImageRotation() {
        return mImageRotation;
    }

    public void setImageSize(Point size) {
        mImageSize = size;
        updateMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    private void updateMatrix() {
        Drawable drawable = getDrawable();
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (!mScalingEnabled || drawable == null || getScaleType() != ScaleType.MATRIX
                || viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        // A drawable that reports no intrinsic size falls back to mImageSize; if that is missing
        // too, the previous matrix stays.
        if ((width <= 0 || height <= 0) && mImageSize != null) {
            width = mImageSize.x;
            height = mImageSize.y;
        }
        if (width <= 0 || height <= 0) {
            return;
        }
        Matrix matrix = new Matrix();
        // Rotating about the picture's centre and mapping its rectangle gives the rotated box: a
        // 400x200 picture at 90 degrees becomes 200x400.
        matrix.postRotate(mImageRotation, width / 2f, height / 2f);
        RectF bounds = new RectF(0, 0, width, height);
        matrix.mapRect(bounds);
        // The larger ratio makes the box cover the view: a 200x400 box in a 300x300 view gets
        // max(1.5, 0.75) = 1.5, so it becomes 300x600 and 150 px are cropped at the top and
        // bottom.
        float scale = Math.max(viewWidth / bounds.width(), viewHeight / bounds.height());
        // The box centre is moved to the origin, scaled there, then moved to the centre of the
        // padded area.
        matrix.postTranslate(-bounds.centerX(), -bounds.centerY());
        matrix.postScale(scale, scale);
        matrix.postTranslate(viewWidth / 2f, viewHeight / 2f);
        setImageMatrix(matrix);
    }
}
