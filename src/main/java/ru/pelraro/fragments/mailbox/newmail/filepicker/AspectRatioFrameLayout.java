/*
 * Fits a frame's width to a set aspect: when the height is exact and the width is not, the width
 * becomes height × x / y, limited by any AT_MOST bound, before the normal FrameLayout measure
 * runs. setAspectSize stores the aspect and requests layout, and updateAspectSize does so only
 * when the aspect changes.
 */
package ru.pelraro.fragments.mailbox.newmail.filepicker;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Frame of a thumbnail: with an exact height and a free width it takes the width of the
 * picture's aspect.
 */
public class AspectRatioFrameLayout extends FrameLayout {

    private final Point mAspectSize = new Point();

    public AspectRatioFrameLayout(Context context) {
        super(context);
    }

    public AspectRatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A null or empty size clears the aspect.
     */
    public void setAspectSize(Point size) {
        if (size == null) {
            mAspectSize.set(0, 0);
        } else {
            mAspectSize.set(size.x, size.y);
        }
        requestLayout();
    }

    /**
     * @return whether the aspect changed
     */
    public boolean updateAspectSize(Point size) {
        // A null size returns false and changes nothing, unlike setAspectSize, which clears the
        // aspect on null.
        if (size == null || mAspectSize.equals(size.x, size.y)) {
            return false;
        }
        setAspectSize(size);
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A zero x or y, as after clearing, skips this step and measures as a plain FrameLayout;
        // an exact width is always kept as given.
        if (mAspectSize.x > 0 && mAspectSize.y > 0
                && MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
                && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
            int height = MeasureSpec.getSize(heightMeasureSpec);
            // The height is widened to long before multiplying so the product cannot overflow int.
            // For example, height 300 with aspect 4×3 gives width 400.
            int width = (int) ((long) height * mAspectSize.x / mAspectSize.y);
            if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
                width = Math.min(width, MeasureSpec.getSize(widthMeasureSpec));
            }
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
