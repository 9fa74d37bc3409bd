package ru.pelraro.fragments.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The avatar of a mail row that doubles as its selection box: checked rows show the checked
 * state, and while other rows are selected the unchecked ones are highlighted as selectable.
 */
public class HighlightedRoundedImageView extends FramedImageView {

    private static final int[] STATE_CHECKED = {android.R.attr.state_checked};
    private static final int[] STATE_HIGHLIGHTED = {android.R.attr.state_activated};
    private static final long FLIP_MILLIS = 150L;

    private boolean mChecked;
    private boolean mHighlighted;

    public HighlightedRoundedImageView(Context context) {
        super(context);
    }

    public HighlightedRoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HighlightedRoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setHighlighted(boolean highlighted) {
        if (mHighlighted != highlighted) {
            mHighlighted = highlighted;
            refreshDrawableState();
        }
    }

    public boolean isChecked() {
        return mChecked;
    }

    /**
     * With animate set, a change of state flips the avatar round its vertical axis.
     */
    public void setChecked(boolean checked, boolean animate) {
        if (mChecked == checked) {
            return;
        }
        mChecked = checked;
        refreshDrawableState();
        if (animate) {
            setRotationY(90f);
            animate().rotationY(0f).setDuration(FLIP_MILLIS).start();
        } else {
            animate().cancel();
            setRotationY(0f);
        }
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        int[] state = super.onCreateDrawableState(extraSpace + 2);
        if (mChecked) {
            mergeDrawableStates(state, STATE_CHECKED);
        }
        if (mHighlighted) {
            mergeDrawableStates(state, STATE_HIGHLIGHTED);
        }
        return state;
    }
}
