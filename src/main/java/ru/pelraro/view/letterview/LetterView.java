/*
 * Lays out children left to right, wrapping to a new line when the next child would pass the right
 * padding, with the two header views kept at indexes 0 and 1 ahead of the address views. onMeasure
 * and onLayout walk the children with the same wrap rule, so the measured height matches what gets
 * placed, and both skip GONE children. mExpanded is shared by the two passes: when collapsed,
 * measuring stops at the first wrap and layout gives every later child an empty frame.
 */
package ru.pelraro.view.letterview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Address block of a letter header: the header views (label, then an extra view) followed by the
 * address bubbles, laid out left to right in lines. Collapsed, only the first line is shown.
 */
public class LetterView extends ViewGroup {

    private View mLabelView;
    private View mExtraView;
    private boolean mExpanded = true;

    public LetterView(Context context) {
        super(context);
    }

    public LetterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LetterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Puts the two header views in front of the addresses, replacing earlier ones.
     */
    public void setHeaderViews(View labelView, View extraView) {
        // Old header views are removed only if they are still attached here, so the first call
        // (fields still null) and views already removed elsewhere are skipped.
        removeHeaderView(mLabelView);
        removeHeaderView(mExtraView);
        mLabelView = labelView;
        mExtraView = extraView;
        // The fixed indexes 0 and 1 put the headers before any address already added.
        addView(labelView, 0, generateDefaultLayoutParams());
        addView(extraView, 1, generateDefaultLayoutParams());
    }

    private void removeHeaderView(View view) {
        if (view != null && view.getParent() == this) {
            removeView(view);
        }
    }

    /**
     * Removes every view but the header ones.
     */
    public void clearAddresses() {
        // Walking from the end keeps the indexes still to visit valid while views are removed.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child != mLabelView && child != mExtraView) {
                removeViewAt(i);
            }
        }
    }

    public void setExpanded(boolean expanded) {
        // Layout is requested only when the state actually flips.
        if (mExpanded != expanded) {
            mExpanded = expanded;
            requestLayout();
        }
    }

    public boolean isExpanded() {
        return mExpanded;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // With an UNSPECIFIED width there is no limit, so every child stays on one line.
        int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int lineWidth = 0;
        int lineHeight = 0;
        int usedWidth = 0;
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int childWidth = child.getMeasuredWidth();
            // The lineWidth > 0 test lets a child wider than the line sit alone instead of
            // wrapping again and again; with maxWidth 100 and widths 40, 40, 30, the lines are
            // 40+40 and 30.
            if (lineWidth > 0 && lineWidth + childWidth > maxWidth) {
                // When collapsed, the first wrap ends measuring, so only the first line's height
                // counts.
                if (!mExpanded) {
                    break;
                }
                height += lineHeight;
                lineWidth = 0;
                lineHeight = 0;
            }
            lineWidth += childWidth;
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
            usedWidth = Math.max(usedWidth, lineWidth);
        }
        height += lineHeight;
        int width = resolveSize(usedWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        setMeasuredDimension(width, resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // maxRight is relative to this view, matching the coordinates child.layout takes.
        int maxRight = r - l - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int lineHeight = 0;
        boolean hidden = false;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int childWidth = child.getMeasuredWidth();
            if (x > getPaddingLeft() && x + childWidth > maxRight) {
                // Collapsed: what doesn't fit the first line gets no room.
                hidden |= !mExpanded;
                x = getPaddingLeft();
                y += lineHeight;
                lineHeight = 0;
            }
            if (hidden) {
                // Once hidden is set it stays set, so every following child gets a zero-size frame
                // and draws nothing, matching the first-line height from onMeasure.
                child.layout(0, 0, 0, 0);
                continue;
            }
            child.layout(x, y, x + childWidth, y + child.getMeasuredHeight());
            x += childWidth;
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
        }
    }
}
