package ru.pelraro.ui;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

/**
 * Toolbar of the two-pane landscape screen: expanded while a mail covers the list, collapsed over
 * the list. The state is a drawable state (state_expanded), so the background follows it.
 */
public class CustomTabletLandscapeToolbar extends CustomToolbar {

    private static final int[] STATE_EXPANDED = {android.R.attr.state_expanded};

    private boolean mExpanded;

    public CustomTabletLandscapeToolbar(Context context) {
        super(context);
    }

    public CustomTabletLandscapeToolbar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTabletLandscapeToolbar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setExpanded(boolean expanded) {
        if (mExpanded != expanded) {
            mExpanded = expanded;
            refreshDrawableState();
        }
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // called from the super constructor too, before the field is set: then not expanded
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (mExpanded) {
            mergeDrawableStates(state, STATE_EXPANDED);
        }
        return state;
    }
}
