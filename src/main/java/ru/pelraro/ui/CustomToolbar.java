package ru.pelraro.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * Toolbar that gives access to its title view and can put a mark (a dot in the accent colour) on
 * its navigation (menu) button, for news inside the drawer.
 */
public class CustomToolbar extends Toolbar {

    private final Paint mMarkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mMenuHighlighted;

    public CustomToolbar(Context context) {
        super(context);
        init(context);
    }

    public CustomToolbar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomToolbar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        mMarkPaint.setColor(a.getColor(0, 0xFFFF0000));
        a.recycle();
    }

    /**
     * The view that shows the title; the toolbar makes it on first use, so an empty title is set
     * when there is none yet.
     */
    public View getTitleView() {
        if (getTitle() == null) {
            setTitle("");
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof TextView && getTitle().equals(((TextView) child).getText())) {
                return child;
            }
        }
        return null;
    }

    public void setMenuHighlighted(boolean highlighted) {
        if (mMenuHighlighted != highlighted) {
            mMenuHighlighted = highlighted;
            invalidate();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        View navigation = mMenuHighlighted ? findNavigationButton() : null;
        if (navigation != null) {
            // a dot at the top right corner of the icon
            float radius = navigation.getHeight() / 12f;
            float x = navigation.getRight() - navigation.getWidth() / 4f;
            float y = navigation.getTop() + navigation.getHeight() / 4f;
            canvas.drawCircle(x, y, radius, mMarkPaint);
        }
    }

    @Nullable
    private View findNavigationButton() {
        if (getNavigationIcon() == null) {
            return null;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof ImageButton && ((ImageButton) child).getDrawable() == getNavigationIcon()) {
                return child;
            }
        }
        return null;
    }
}
