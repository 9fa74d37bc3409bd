package ru.pelraro.fragments.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * A window of fixed height onto content taller than itself: while the view moves from the bottom
 * to the top of its parent, the content slides the other way, from its top part to its bottom.
 */
public class ParallaxView extends FrameLayout {

    private int mParallaxHeight;

    private final int[] mLocation = new int[2];
    private final int[] mParentLocation = new int[2];

    private final ViewTreeObserver.OnPreDrawListener mPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            updateOffset();
            return true;
        }
    };

    public ParallaxView(Context context) {
        super(context);
    }

    public ParallaxView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ParallaxView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The height of the visible window in pixels; 0 lets the view measure as a plain frame.
     */
    public void setParallaxHeight(int parallaxHeight) {
        if (mParallaxHeight != parallaxHeight) {
            mParallaxHeight = parallaxHeight;
            requestLayout();
        }
    }

    public int getParallaxHeight() {
        return mParallaxHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mParallaxHeight <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // Children measure freely in height so they can be taller than the window.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
        setMeasuredDimension(width, mParallaxHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
        }
        updateOffset();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnPreDrawListener(mPreDrawListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnPreDrawListener(mPreDrawListener);
        super.onDetachedFromWindow();
    }

    private void updateOffset() {
        View parent = getParent() instanceof View ? (View) getParent() : null;
        if (parent == null) {
            return;
        }
        getLocationInWindow(mLocation);
        parent.getLocationInWindow(mParentLocation);
        int top = mLocation[1] - mParentLocation[1];
        int travel = parent.getHeight() - getHeight();
        float progress = travel <= 0 ? 0f : Math.max(0f, Math.min(1f, 1f - (float) top / travel));
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int overflow = Math.max(0, child.getHeight() - getHeight());
            child.setTranslationY(-overflow * progress);
        }
    }
}
