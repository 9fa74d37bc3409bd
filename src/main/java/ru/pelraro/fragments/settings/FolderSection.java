package ru.pelraro.fragments.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.pushfilters.PushFilterItem;

/**
 * Rows of push filters, each with a check mark; while the list is enabled a tap switches the push
 * of its item through the data manager.
 */
public class FolderSection extends BaseAdapter {

    private final Context mContext;
    private final List<PushFilterItem> mItems = new ArrayList<>();

    public FolderSection(Context context, List<PushFilterItem> items) {
        mContext = context;
        mItems.addAll(items);
    }

    public void setData(List<PushFilterItem> items) {
        mItems.clear();
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public PushFilterItem getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getItemId();
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        CheckedTextView view = (CheckedTextView) convertView;
        if (view == null) {
            view = (CheckedTextView) LayoutInflater.from(mContext)
                    .inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
        }
        final PushFilterItem item = getItem(position);
        view.setText(item.getTitle());
        view.setChecked(item.getState());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row's own listener outlives a disabled list: a list whose group is off takes no tap.
                if (!parent.isEnabled()) {
                    return;
                }
                CheckedTextView checkedView = (CheckedTextView) v;
                checkedView.toggle();
                // The list shows the new state at once; the stored filter follows on the next load.
                CommonDataManager.from(mContext).markPushFiler(item, checkedView.isChecked());
            }
        });
        return view;
    }
}
