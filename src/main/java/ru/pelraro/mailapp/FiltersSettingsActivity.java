/*
 * An activity that builds its add button and filter list in code and keeps the list in step with
 * the data manager. onResume first loads the stored filters, then asks for a server refresh and
 * loads again when the refresh finishes. Every load, including the one after a long-press delete,
 * goes through FiltersCallback into onFiltersLoaded, which replaces the adapter's whole contents.
 * The editors get the login under "account_name" and, for an existing filter, its id.
 */
package ru.pelraro.mailapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.FilterCondition;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.FilterActivity;
import ru.pelraro.ui.NewFilterActivity;

/**
 * Mail filters of the account given in the "account_login" extra: a tap opens a filter, a long press
 * deletes it, the button adds a new one. On every resume the stored list shows, then the server's once it is synced, so
 * changes made there show on return.
 */
public class FiltersSettingsActivity extends BaseMailActivity implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {

    /**
     * This is the login from the "account_login" extra. It goes to every data manager call and, as
     * "account_name", to both editors.
     */
    private String mLogin;
    private FilterListAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLogin = getIntent().getStringExtra("account_login");
        setTitle(R.string.filter);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        Button addButton = new Button(this);
        addButton.setText(R.string.add_filter);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFilterEditor();
            }
        });
        root.addView(addButton, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ListView listView = new ListView(this);
        mAdapter = new FilterListAdapter();
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        // A height of 0 with weight 1 makes the list fill the space below the button.
        root.addView(listView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The stored list shows at once, before the server refresh answers.
        CommonDataManager.from(this).getFilters(mLogin, new FiltersCallback());
        try {
            // The completion callback reloads without looking at onResult, so the list is read
            // again whether or not the refresh succeeded.
            CommonDataManager.from(this).refreshFilters(new AccessCallBackHolder(this, null), mLogin,
                    new DataManager.Callback<DataManager.OnCompleteListener>() {
                        @Override
                        public void handle(DataManager.Call<DataManager.OnCompleteListener> onResult) {
                            CommonDataManager.from(FiltersSettingsActivity.this).getFilters(mLogin, new FiltersCallback());
                        }
                    });
        } catch (AccessibilityException e) {
            // The local list stays on screen.
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, FilterActivity.class);
        // The editor gets the filter by id and the login under "account_name", a different key
        // from this screen's own extra.
        intent.putExtra("filter_id", mAdapter.getItem(position).getId());
        intent.putExtra("account_name", mLogin);
        startActivity(intent);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // After a delete, the list is reloaded whatever the outcome, so the screen shows what
            // the store now holds.
            getDataManager().deleteFilter(new AccessCallBackHolder(this, null),
                    new DataManager.Callback<DataManager.DeleteFilterListener>() {
                        @Override
                        public void handle(DataManager.Call<DataManager.DeleteFilterListener> onResult) {
                            getDataManager().getFilters(mLogin, new FiltersCallback());
                        }
                    }, mLogin, mAdapter.getItem(position).getId());
        } catch (AccessibilityException e) {
            // When access fails, the long press is not consumed and no delete is started.
            return false;
        }
        // Returning true consumes the long press, so Android does not also deliver an item click
        // that would open the filter.
        return true;
    }

    private void openFilterEditor() {
        Intent intent = new Intent(this, NewFilterActivity.class);
        // The action string from the resources tells the editor to create a new filter rather than
        // open one.
        intent.setAction(getString(R.string.action_add_filter));
        intent.putExtra("account_name", mLogin);
        startActivity(intent);
    }

    private void onFiltersLoaded(List<Filter> filters) {
        // With notifications off, clear and addAll do not each redraw the list. The single
        // notifyDataSetChanged at the end redraws once and also turns automatic notifications back
        // on.
        mAdapter.setNotifyOnChange(false);
        mAdapter.clear();
        mAdapter.addAll(filters);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Results arriving after the screen is gone are dropped.
     */
    private class FiltersCallback implements DataManager.Callback<DataManager.GetFiltersListener>,
            DataManager.GetFiltersListener {

        @Override
        public void handle(DataManager.Call<DataManager.GetFiltersListener> onResult) {
            // Results that arrive after the activity started finishing are dropped, so a closing
            // screen is not refilled.
            if (!isFinishing()) {
                onResult.call(this);
            }
        }

        @Override
        public void onSuccess(List<Filter> filters) {
            onFiltersLoaded(filters);
        }

        @Override
        public void onError() {
            // On error the list is shown empty rather than keeping the old rows.
            onFiltersLoaded(new ArrayList<Filter>());
        }
    }

    /**
     * A row shows the senders a filter matches, then the folder it moves mail to.
     */
    private class FilterListAdapter extends ArrayAdapter<Filter> {

        FilterListAdapter() {
            super(FiltersSettingsActivity.this, android.R.layout.simple_list_item_2, android.R.id.text1);
        }

        @Override
        public View getView(int position, View convertView, android.view.ViewGroup parent) {
            // The base adapter inflates or reuses the two-line row and fills text1 with the
            // filter's toString, which the lines below overwrite.
            View view = super.getView(position, convertView, parent);
            Filter filter = getItem(position);
            StringBuilder senders = new StringBuilder();
            // Sender values are joined with ", ": conditions with values A and B give "A, B", and
            // a filter with no sender conditions shows an empty first line.
            for (FilterCondition condition : filter.getFrom()) {
                if (senders.length() > 0) {
                    senders.append(", ");
                }
                senders.append(condition.getValue());
            }
            ((android.widget.TextView) view.findViewById(android.R.id.text1)).setText(senders);
            ((android.widget.TextView) view.findViewById(android.R.id.text2))
                    .setText(filter.getDestFolderName(getContext()));
            // A disabled filter shows as a disabled row, but it can still be tapped or
            // long-pressed.
            view.setEnabled(filter.isEnabled());
            return view;
        }
    }
}
