package ru.pelraro.fragments.adapter.strategies;

import android.view.ViewGroup;

import ru.pelraro.fragments.adapter.ItemSelectionListener;
import ru.pelraro.fragments.view.quickactions.QuickActionsAdapter;

/**
 * A row of a mail list; it keeps the view type it was created for, so the adapter can find the
 * delegate that binds it.
 */
public class AdapterItemHolder extends QuickActionsAdapter.QuickActionItem implements ItemSelectionListener {

    private int mViewType;
    private int mSelectedPosition;
    private int mDeselectedPosition;

    public AdapterItemHolder(ViewGroup parent) {
        super(parent);
    }

    public int getViewType() {
        return mViewType;
    }

    public void setViewType(int viewType) {
        mViewType = viewType;
    }

    @Override
    public void onItemSelected(int position) {
        mSelectedPosition = position;
    }

    @Override
    public void onItemDeselected(int position) {
        mDeselectedPosition = position;
    }
}
