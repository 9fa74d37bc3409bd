package ru.pelraro.fragments.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

/**
 * A round image with a frame drawn over it. The frame is a drawable of the view's size; holders
 * make it with initFrame and restyle it through getFrameDrawable / setFrameDrawable.
 */
public class FramedImageView extends RoundedImageView {

    @Nullable
    private Drawable mFrameDrawable;

    public FramedImageView(Context context) {
        super(context);
    }

    public FramedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FramedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Makes the view round and gives it an empty oval frame.
     */
    public void initFrame() {
        initAppearance();
        GradientDrawable frame = new GradientDrawable();
        frame.setShape(GradientDrawable.OVAL);
        frame.setColor(Color.TRANSPARENT);
        setFrameDrawable(frame);
    }

    @Nullable
    public Drawable getFrameDrawable() {
        return mFrameDrawable;
    }

    public void setFrameDrawable(@Nullable Drawable frameDrawable) {
        mFrameDrawable = frameDrawable;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setCornerRadius(Math.min(w, h) / 2f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mFrameDrawable != null) {
            mFrameDrawable.setBounds(0, 0, getWidth(), getHeight());
            mFrameDrawable.draw(canvas);
        }
    }
}
