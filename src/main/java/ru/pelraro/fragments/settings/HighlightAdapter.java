/*
 * Passes every list adapter call to the wrapped adapter and changes only the background of the row
 * views it returns. Data changes of the wrapped adapter are forwarded through this adapter's own
 * observers, so the list needs to know only the wrapper. A caller sets the highlighted position
 * and then calls refresh, since setting the position alone redraws nothing.
 */
package ru.pelraro.fragments.settings;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import com.my.mail.R;

/**
 * Wraps the preference list adapter and paints one row as highlighted; -1 highlights none.
 */
public class HighlightAdapter extends BaseAdapter implements WrapperListAdapter {

    private final ListAdapter mAdapter;
    private final int mHighlightColor;
    /**
     * -1 matches no row position, so no row is highlighted until setHighlightPosition is called.
     */
    private int mHighlightPosition = -1;

    public HighlightAdapter(Context context, ListAdapter adapter) {
        mAdapter = adapter;
        mHighlightColor = ContextCompat.getColor(context, R.color.settings_highlight_background);
        // Changes of the wrapped rows reach the list through this adapter.
        mAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    /**
     * Only stores the position; rows already on screen keep their background until refresh or a
     * data change redraws them.
     */
    public void setHighlightPosition(int highlightPosition) {
        mHighlightPosition = highlightPosition;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public ListAdapter getWrappedAdapter() {
        return mAdapter;
    }

    @Override
    public int getCount() {
        return mAdapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return mAdapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return mAdapter.getItemId(position);
    }

    /**
     * Ids and view types pass through unchanged, so the list recycles views by the wrapped
     * adapter's own row types.
     */
    @Override
    public boolean hasStableIds() {
        return mAdapter.hasStableIds();
    }

    @Override
    public int getViewTypeCount() {
        return mAdapter.getViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        return mAdapter.getItemViewType(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return mAdapter.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        return mAdapter.isEnabled(position);
    }

    /**
     * Rows are recycled, so every row gets its background set, not only the highlighted one.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = mAdapter.getView(position, convertView, parent);
        if (position == mHighlightPosition) {
            view.setBackgroundColor(mHighlightColor);
        } else {
            // Null removes any background, including one the wrapped row's layout had set itself.
            view.setBackground(null);
        }
        return view;
    }
}
