/*
 * Lists push-notification filters of one type as sections, one per account, each titled with the
 * account name. Each load refreshes the group filter, regroups the items into an account-to-list
 * map and then refreshes the adapter. If the set of accounts is unchanged the existing sections
 * get new data; otherwise a new adapter is built and installed. The adapter keeps its sections in
 * a map keyed by account, which the in-place update uses for lookup.
 */
package ru.pelraro.fragments.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.collections4.Closure;
import org.apache.commons.collections4.IterableUtils;

import ru.pelraro.fragments.adapter.CompositeListAdapter;
import ru.pelraro.mailbox.content.pushfilters.FilterAccessor;
import ru.pelraro.mailbox.content.pushfilters.PushFilter;
import ru.pelraro.mailbox.content.pushfilters.PushFilterItem;

public class FoldersPushFilterActivity extends SocialPushFilterActivity {
    /**
     * Account name to that account's filters; cleared and refilled on every load.
     */
    private Map<String, List<PushFilterItem>> accountFilters;
    private FolderPushFilterAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        accountFilters = new HashMap<>();
        super.onCreate(savedInstanceState);
    }

    private void groupFiltersByAccount(FilterAccessor filterAccessor) {
        // groupFilter comes from the superclass and is refreshed just before this call, so the
        // list matches the current type.
        List<PushFilter> items = (List) filterAccessor.get(groupFilter.getFilterType());
        // Clearing first drops accounts that no longer have filters, so the account-set comparison
        // can see that they are gone.
        accountFilters.clear();
        IterableUtils.forEach(items, new Closure() {
            @Override
            public void execute(Object item) {
                addFilter((PushFilter) item);
            }

            public void addFilter(PushFilter item) {
                // Every item is cast to PushFilterItem; an item of another PushFilter type would
                // throw ClassCastException.
                PushFilterItem filterItem = (PushFilterItem) item;
                List<PushFilterItem> filters = accountFilters.get(filterItem.getAccount());
                if (filters == null) {
                    filters = new ArrayList<PushFilterItem>();
                    accountFilters.put(filterItem.getAccount(), filters);
                }
                filters.add(filterItem);
            }
        });
    }

    @Override
    public void onFiltersLoaded(FilterAccessor filterAccessor) {
        // Must come first, since grouping reads the filter type from groupFilter.
        groupFilter = filterAccessor.getGroupFilter(groupFilter.getFilterType());
        groupFiltersByAccount(filterAccessor);
        refreshAdapter();
        updateViews();
    }

    @Override
    protected void initAdapter() {
        adapter = new FolderPushFilterAdapter(this);
        setListAdapter(adapter);
    }

    private void refreshAdapter() {
        // For example, sections {a, b} and new accounts {a} rebuild everything, while {a, b} again
        // only swaps each section's data.
        if (adapter.hasAccountsChanged(accountFilters.keySet())) {
            rebuildAdapter();
        } else {
            updateAdapter();
        }
        adapter.notifyDataSetChanged();
    }

    private void rebuildAdapter() {
        // A fresh adapter replaces the old one, and sections are added in the HashMap's iteration
        // order.
        adapter = new FolderPushFilterAdapter(this);
        for (Map.Entry<String, List<PushFilterItem>> accountFilter : accountFilters.entrySet()) {
            adapter.addSection(accountFilter.getKey(), accountFilter.getValue());
        }
        setListAdapter(adapter);
    }

    private void updateAdapter() {
        for (Map.Entry<String, List<PushFilterItem>> accountFilter : accountFilters.entrySet()) {
            // Every key here has a section, because this path runs only when the two account sets
            // are equal.
            adapter.updateSection(accountFilter.getKey(), accountFilter.getValue());
        }
    }

    private static class FolderPushFilterAdapter extends CompositeListAdapter {
        private Map<String, FolderSection> sectionsByAccount;

        private FolderPushFilterAdapter(Context context) {
            super(context, true);
            sectionsByAccount = new TreeMap<>();
        }

        private void updateSection(String account, List<PushFilterItem> data) {
            // An account without a section would make get return null here.
            sectionsByAccount.get(account).setData(data);
        }

        private void addSection(String name, List<PushFilterItem> data) {
            FolderSection section = new FolderSection(getContext(), data);
            // The account name becomes the section header shown by getHeaderView.
            Section s2 = new Section(name, section, true);
            sectionsByAccount.put(name, section);
            addSection(s2);
        }

        private boolean hasAccountsChanged(Set<String> accounts) {
            // Set equality ignores order, so only added or removed accounts count as a change.
            return !sectionsByAccount.keySet().equals(accounts);
        }

        @Override
        protected View getHeaderView(String header, int position, View convertView, ViewGroup parent) {
            // A recycled header view is reused and only its title text is replaced.
            View result = convertView;
            if (result == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                result = inflater.inflate(R.layout.folder_push_preference_header, parent, false);
            }
            TextView title = (TextView) result.findViewById(R.id.title);
            title.setText(header);
            return result;
        }
    }
}
