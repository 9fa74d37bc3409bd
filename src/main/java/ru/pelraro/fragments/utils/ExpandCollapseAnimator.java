/*
 * Animates a view's layout height between 0 and its measured content height over 150 ms, with an
 * accelerate-decelerate curve. Each expand or collapse builds a fresh animation that measures the
 * view at that moment. A flag turns away new requests until the running animation ends. When it
 * ends, the height captured at construction is put back.
 */
package ru.pelraro.fragments.utils;

import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;

public class ExpandCollapseAnimator {

    /**
     * This is the layout height at construction, such as a fixed size or WRAP_CONTENT, so the
     * layout params must already be set.
     */
    private final int targetHeight;
    private final long duration;
    private final View view;
    private final Interpolator interpolator;
    private boolean animating;

    public ExpandCollapseAnimator(View view) {
        this.view = view;
        targetHeight = view.getLayoutParams().height;
        this.duration = 150;
        interpolator = new AccelerateDecelerateInterpolator();
    }

    /**
     * Returns false and does nothing while another expand or collapse is running.
     */
    public boolean expand() {
        if (!animating) {
            startAnimation(new ExpandAnimation(view));
            return true;
        }
        return false;
    }

    public boolean collapse() {
        if (!animating) {
            startAnimation(new CollapseAnimation(view));
            return true;
        }
        return false;
    }

    private void startAnimation(Animation animation) {
        animating= true;
        animation.setDuration(duration);
        animation.setInterpolator(interpolator);
        animation.setAnimationListener(new AnimationEndListener());
        view.startAnimation(animation);
    }

    private static class SizedAnimation extends Animation {
        /**
         * This is the measured content height, which differs from the layout height saved by the
         * outer class.
         */
        private final int targetHeight;
        private final View view;

        public SizedAnimation(View view) {
            this.view = view;
            targetHeight = measureTargetHeight(view);
        }

        private int measureTargetHeight(View view) {
            // The parent must be a View that is already laid out, because its width minus padding
            // limits the measurement.
            int widthSpec = View.MeasureSpec.makeMeasureSpec(measureParentWidth(view), View.MeasureSpec.AT_MOST);
            // (1 << 30) - 1 is the largest size a MeasureSpec can carry, which leaves the height
            // effectively unbounded.
            int heightSpec = View.MeasureSpec.makeMeasureSpec((1 << 30) - 1, View.MeasureSpec.AT_MOST);
            view.measure(widthSpec, heightSpec);
            return view.getMeasuredHeight();
        }

        private int measureParentWidth(View view) {
            View parent = ((View) view.getParent());
            return parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
        }

        public int getTargetHeight() {
            return targetHeight;
        }

        public View getView() {
            return view;
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }

    private static class ExpandAnimation extends SizedAnimation {

        public ExpandAnimation(View view) {
            super(view);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            View view = getView();
            view.setVisibility(View.VISIBLE);

            // A measured height of zero leaves the layout height alone, though the view still
            // becomes visible.
            if (getTargetHeight() > 0) {
                // Example: a target of 200 at interpolatedTime 0.5 gives a height of 100.
                view.getLayoutParams().height = (int) (getTargetHeight() * interpolatedTime);
                view.requestLayout();
            }
        }
    }

    private static class CollapseAnimation extends SizedAnimation {

        public CollapseAnimation(View view) {
            super(view);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            View view = getView();
            // The height runs from the full target down to 0, and the view is hidden only on the
            // final frame.
            view.getLayoutParams().height = (int)(getTargetHeight()  * (1 - interpolatedTime));
            view.requestLayout();
            if (interpolatedTime >= 1) {
                view.setVisibility(View.GONE);
            }
        }
    }

    private class AnimationEndListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        // restores the original layout height once the animation is over
        @Override
        public void onAnimationEnd(Animation animation) {
            // Clearing the flag here lets expand() and collapse() accept requests again.
            animating = false;
            view.post(new Runnable() {
                public void run() {
                    // Deferred with post, so this runs after the callback returns. After a
                    // collapse the view is already GONE, so the restored height does not show.
                    view.getLayoutParams().height = targetHeight;
                    view.requestLayout();
                }
            });
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }
}
