/*
 * A RelativeLayout that paints a styled drawable over its children and adds an invalid drawable
 * state. It switches between scale-in and scale-out animations as its selected state changes, and
 * it can take its baseline from a configured child of its second child. Attributes are read once
 * in the constructor. The drawable's state is updated on each drawable-state rebuild, and draw
 * gives it the full view bounds. The custom baseline applies only after the first layout pass;
 * before that the default baseline is returned.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.my.mail.R;

import ru.pelraro.mailapp.AppResources;

public class BubbleView extends RelativeLayout {

    /**
     * When true, R.attr.invalid is added to the drawable state.
     */
    private boolean invalid;

    private Animation showAnimation;

    private Animation hideAnimation;

    private Drawable backgroundDrawable;
    /**
     * Stays false until the first onLayout, so getBaseline does not read child positions before
     * they are set.
     */
    private boolean laidOut;
    /**
     * A one-based index into the second child's children; -1 or 0 keeps the default baseline.
     */
    private int baselineChildIndex = -1;

    public BubbleView(Context context) {
        this(context, null);
    }

    public BubbleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BubbleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.laidOut = false;

        readAttributes(attrs);
        loadAnimations(context);
    }

    private void readAttributes(AttributeSet attrs) {
        // Only index 0 of each styleable array is read: the drawable from BubbleView and the
        // integer from BaselineLayout.
        TypedArray styleAttributes = getContext().obtainStyledAttributes(attrs, AppResources.styleable.BubbleView, 0, 0);
        TypedArray baseLineAttributes = getContext().obtainStyledAttributes(attrs, AppResources.styleable.BaselineLayout);
        try {
            backgroundDrawable = styleAttributes.getDrawable(0);
            baselineChildIndex = baseLineAttributes.getInteger(0, -1);
        } finally {
            styleAttributes.recycle();
            baseLineAttributes.recycle();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // Drawn after super.draw, so it covers the children, and its bounds are reset to the whole
        // view on every frame.
        if (backgroundDrawable != null) {
            backgroundDrawable.setBounds(0, 0, getWidth(), getHeight());
            backgroundDrawable.draw(canvas);
        }
    }

    public void setInvalid(boolean invalid) {
        // Only a real change triggers refreshDrawableState, which rebuilds the state through
        // onCreateDrawableState.
        if (this.invalid != invalid) {
            this.invalid = invalid;
            refreshDrawableState();
        }
    }

    @Override
    public int[] onCreateDrawableState(int i) {
        // One extra slot is requested so that mergeDrawableStates has room for the invalid state.
        int[] drawableState = super.onCreateDrawableState(i + 1);
        if (invalid) {
            mergeDrawableStates(drawableState, new int[]{R.attr.invalid});
        }
        if (backgroundDrawable != null) {
            // The view does not manage this drawable, so its state is pushed here on each rebuild.
            backgroundDrawable.setState(drawableState);
        }
        return drawableState;
    }

    public void updateAnimation() {
        applyAnimation();
    }

    protected void applyAnimation() {
        setAnimation(getCurrentAnimation());
    }

    public Animation getCurrentAnimation() {
        // An unselected view gets the show animation and a selected view gets the hide animation.
        return !isSelected() ? showAnimation : hideAnimation;
    }

    @Override
    public void setSelected(boolean selected) {
        // updateAnimation runs before super.setSelected, so it still sees the old state. Going
        // from unselected to selected therefore sets the show animation, and going back sets the
        // hide animation.
        if (isSelected() != selected) {
            updateAnimation();
        }
        super.setSelected(selected);
    }

    private void loadAnimations(Context context) {
        showAnimation = AnimationUtils.loadAnimation(context, R.anim.scale_in);
        hideAnimation = AnimationUtils.loadAnimation(context, R.anim.scale_out);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        laidOut = true;
    }

    // The baseline comes from the configured child of the second child layout.
    @Override
    public int getBaseline() {
        // With index 2, the baseline view is child 1 of inputLayout. The result is inputLayout's
        // top and top margin, plus that view's top, its baseline and its top margin.
        if (baselineChildIndex > 0 && laidOut) {
            // Child 1 must be a LinearLayout, and both it and the chosen view must have
            // MarginLayoutParams, or these casts fail.
            LinearLayout inputLayout = (LinearLayout) getChildAt(1);
            ViewGroup.MarginLayoutParams inputLayoutParams = ((ViewGroup.MarginLayoutParams) inputLayout.getLayoutParams());
            View baselineView = inputLayout.getChildAt(baselineChildIndex - 1);
            ViewGroup.MarginLayoutParams baselineViewParams = ((ViewGroup.MarginLayoutParams) baselineView.getLayoutParams());
            return inputLayout.getTop() + inputLayoutParams.topMargin + baselineView.getTop() + baselineView.getBaseline() + baselineViewParams.topMargin;
        }
        return super.getBaseline();
    }

    public void setBaselineChildIndex(int baselineChildIndex) {
        // No layout is requested here, so the new index is only used the next time getBaseline is
        // called.
        this.baselineChildIndex = baselineChildIndex;
    }
}
