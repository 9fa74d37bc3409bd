/*
 * Shows recent mailbox searches as rows with the search text, a label for the search type and an
 * icon. The constructor copies the starting list. updateSearches later swaps in a new list and
 * chooses the icon that every row shows.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.fragments.mailbox.SearchMailsFragment;
import ru.pelraro.mailbox.content.RecentMailboxSearch;

public class RecentSearchesAdapter extends BaseAdapter {

    private final Context context;
    /**
     * True shows the recent icon; false shows the plain search icon on every row.
     */
    private boolean showRecentIcon = true;
    private List<RecentMailboxSearch> searches = new ArrayList<>();

    public RecentSearchesAdapter(Context context, List<RecentMailboxSearch> items) {
        this.context = context;
        // Copied, so later changes to the caller's list do not reach the adapter until
        // updateSearches is called.
        searches = new ArrayList<>(items);
    }

    @Override
    public int getCount() {
        return searches != null ? searches.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return getSearch(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids come from RecentMailboxSearch's hashCode, so equal searches share an id.
        return searches.get(position).hashCode();
    }

    public RecentMailboxSearch getSearch(int position) {
        return searches != null ? searches.get(position) : null;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        ViewHolder holder;
        // A new row stores its holder as its tag and a recycled row reuses it, so the views are
        // looked up once per row.
        if (rowView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
			rowView = inflater.inflate(R.layout.search_suggest_recent, parent, false);
			TextView text = (TextView) rowView.findViewById(R.id.text);
			TextView type = (TextView) rowView.findViewById(R.id.type);
			ImageView icon = (ImageView) rowView.findViewById(R.id.search_icon);
			holder = new ViewHolder(text, type, icon);
			rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }
        RecentMailboxSearch s = getSearch(position);
        holder.text.setText(s.getSearchText());
        holder.type.setText(getSearchTypeLabel(s.getSearchType()));
		// One icon for every row, chosen by the last call to updateSearches.
		holder.icon.setImageResource(showRecentIcon ? R.drawable.ic_suggest_recent : R.drawable.ic_suggest_search);
        return rowView;
    }

    private String getSearchTypeLabel(SearchMailsFragment.SearchType searchType) {
        // TEXT and any type not listed share the "all" label.
        switch (searchType) {
            case FROM:
                return context.getString(R.string.tab_from);
            case TO:
                return context.getString(R.string.tab_to);
            case SUBJECT:
                return context.getString(R.string.tab_subject);
            case TEXT:
            default:
                return context.getString(R.string.tab_all);
        }
    }

    public void updateSearches(List<RecentMailboxSearch> searches) {
		// The recent icon is shown only when the new list is not empty. The list is used as given, not
		// copied, and the caller must call notifyDataSetChanged.
		showRecentIcon = searches.size() != 0;
        this.searches = searches;
    }

    /**
     * Holds the views of one row.
     */
    private static final class ViewHolder {
        final TextView text;
        final TextView type;
        final ImageView icon;

        private ViewHolder(TextView text, TextView type, ImageView icon) {
            this.text = text;
            this.type = type;
            this.icon = icon;
        }
    }
}
