/*
 * A row base that draws its divider in dispatchDraw after its children, so the line lies over the
 * row's content. The divider's edge follows mDividerAlignment.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;

/**
 * Base of a mail-list row: draws the thin divider that separates it from its neighbour, under the
 * row by default or above it.
 */
public abstract class AbstractMailsItemView extends FrameLayout {

    /**
     * Black with a low alpha byte in ARGB, so the line is a faint shade over any background.
     */
    private static final int DIVIDER_COLOR = 0x1F000000;

    private final Paint mDividerPaint = new Paint();
    private final float mDividerHeight;
    private DividerAlignment mDividerAlignment = DividerAlignment.BOTTOM;

    public AbstractMailsItemView(Context context) {
        this(context, null);
    }

    public AbstractMailsItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        mDividerPaint.setColor(DIVIDER_COLOR);
        // 0.5dp becomes 0.5px at density 1 and is raised to 1px, while density 3 gives 1.5px.
        mDividerHeight = Math.max(1f, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.5f,
                getResources().getDisplayMetrics()));
    }

    public void setDividerAlignment(DividerAlignment alignment) {
        if (mDividerAlignment != alignment) {
            mDividerAlignment = alignment;
            // Redraws only when the alignment really changes.
            invalidate();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // With BOTTOM, a height of 100 and a divider of 1.5, the line covers 98.5 to 100.
        float top = mDividerAlignment == DividerAlignment.TOP ? 0 : getHeight() - mDividerHeight;
        canvas.drawRect(0, top, getWidth(), top + mDividerHeight, mDividerPaint);
    }

    public enum DividerAlignment {
        TOP,
        BOTTOM
    }
}
