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

    public AdapterItemHolder(ViewGroup parent) {
        super(parent);
    }

    public int getViewType() {
        return mViewType;
    }

    public void setViewType(int viewType) {
        mViewType = viewType;
    }

    /**
     * The composite adapter tells each new holder its block's offset; a mail row has no use for it.
     */
    @Override
    public void onItemSelected(int position) {
    }

    @Override
    public void onItemDeselected(int position) {
    }
}
