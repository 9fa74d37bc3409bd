/*
 * Offers search suggestions in three sections: recent searches, mail accounts whose email contains
 * the query, and server suggestions ordered by score. Its Filter works on a background thread: it
 * lowercases and trims the text, runs the suggestions and recent searches commands while waiting
 * for each result, and matches accounts locally. publishResults then hands the three lists to the
 * section adapters and refreshes them. The sections must be added as recent searches, accounts and
 * suggestions, in that order, since they are looked up by index 0, 1 and 2.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutionException;

import ru.pelraro.fragments.mailbox.MailAccount;
import ru.pelraro.fragments.mailbox.SearchSuggestion;
import ru.pelraro.mailbox.arbiter.ArbiterProvider;
import ru.pelraro.mailbox.cmd.AdsListCommand;
import ru.pelraro.mailbox.cmd.SelectRecentSearchesCommand;
import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.RecentMailboxSearch;
import ru.pelraro.util.log.Log;

public class SearchSuggestAdapter extends CompositeListAdapter implements Filterable{

    private static final Log log = Log.getLog(SearchSuggestAdapter.class);

    private final Filter filter;
    private final MailboxContext mailboxContext;
    /**
     * The accounts that findMatchingItems searches; set once, by the constructor or by the first
     * setItems call while it is still null.
     */
    private List<MailAccount> items;
    private final Context context2;

    /**
     * Puts higher scores first, so scores 5 and 2 sort as 5 before 2. Equal scores compare as 0,
     * and Collections.sort keeps their original order.
     */
    static final Comparator<SearchSuggestion> SCORE_COMPARATOR = new Comparator() {
        public int compare(Object o, Object o1) {
            return compareScores((SearchSuggestion) o, (SearchSuggestion) o1);
        }

        public int compareScores(SearchSuggestion score1, SearchSuggestion score2) {
            if(score1.getScore() < score2.getScore()) {
                return 1;
            } else if(score1.getScore() > score2.getScore()) {
                return -1;
            }
            return 0;
        }
    };

    public SearchSuggestAdapter(Context context, List<MailAccount> items, MailboxContext mailboxContext) {
        super(context);
        this.context2 = context;
        this.mailboxContext = mailboxContext;
        this.items = items;
        this.filter = new SuggestionFilter();
    }

    private class SuggestionFilter extends Filter {

        /**
         * Packs the lists in the fixed order recent, accounts, suggestions, which publishResults
         * reads by index. count covers only accounts and suggestions, so recent searches alone
         * give a count of 0.
         */
        private Filter.FilterResults buildResults(List<MailAccount> matches, List<SearchSuggestion> results, List<RecentMailboxSearch> recentSearches) {
            List<List> list = new ArrayList<>();
            list.add(recentSearches);
            list.add(matches);
            list.add(results);
            Filter.FilterResults filterResults = new Filter.FilterResults();
            filterResults.values = list;
            filterResults.count = matches.size() + results.size();
            return filterResults;
        }

        private Filter.FilterResults emptyResults() {
            return buildResults(new ArrayList<MailAccount>(), new ArrayList<SearchSuggestion>(), new ArrayList<RecentMailboxSearch>());
        }

        @Override
        protected Filter.FilterResults performFiltering(CharSequence constraint) {
            // A null or blank query, such as "  ", yields three empty lists, so publishResults
            // clears every section.
            if (constraint == null) {
                return emptyResults();
            }

            CharSequence query = constraint.toString().toLowerCase().trim();
            if (TextUtils.isEmpty(query.toString())) {
                return emptyResults();
            }
            // The application context is used for the suggestions command and its arbiter.
            final Context appContext = context2.getApplicationContext();

            List<SearchSuggestion> scoreList = null;
            AdsListCommand cmd = mailboxContext.getTransport().createGetSearchSuggestionsCmd(appContext,
                    mailboxContext, query.toString());
            try {
                // get() blocks this worker thread until the command finishes; on failure only a
                // log line is written, and the command's list is read anyway.
                cmd.execute(ArbiterProvider.getArbiter(appContext)).get();
            } catch (InterruptedException | ExecutionException e) {
                log.i("Unable to execute GetSearchSuggestions command", e);
            }
            scoreList = cmd.getAdsList();

            List<RecentMailboxSearch> recentSearchesList = null;

            // query is known to be non-empty here, so the lowercased, trimmed text is passed.
            SelectRecentSearchesCommand command = new SelectRecentSearchesCommand(getContext(), TextUtils.isEmpty(query) ? null : query.toString());
            try {
                command.execute(ArbiterProvider.getArbiter(getContext())).get();
            } catch (ExecutionException | InterruptedException e) {
                log.i("Unable to execute SelectRecentSearchesCommand command", e);
            }

            // Falls back to an empty list when the database result is not OK.
            recentSearchesList = DatabaseCommand.statusOK(command.getResult()) ? command.getResult().getList() : new ArrayList<RecentMailboxSearch>();

            // Sorted in place by descending score before it becomes the suggestions section.
            if(!scoreList.isEmpty()){
                Collections.sort(scoreList, SCORE_COMPARATOR);
            }
            return buildResults(findMatchingItems(query.toString()), scoreList, recentSearchesList);
        }

        @Override
        protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
            List<List> foundItems = (List<List>) results.values;
            // At least two elements are required before the lists are read by index; the recent
            // list also decides whether the recent icon shows.
            if (foundItems != null && foundItems.size() > 1) {
                getRecentSearchesAdapter().updateSearches((List<RecentMailboxSearch>) foundItems.get(0));
                setItems((List<MailAccount>) foundItems.get(1));
                getResultsAdapter().setSuggestions((List<SearchSuggestion>) foundItems.get(2));
            }

            // Refreshes the children and this adapter even when nothing was published.
            notifyDataSetChanged();
        }
    }

    /**
     * Returns at most 5 accounts in list order, and nothing for an empty query or no accounts. For
     * example, query "ma" against a@x, mark@y and mail@z gives mark@y and mail@z.
     */
    private List<MailAccount> findMatchingItems(String query) {
        List<MailAccount> result = new ArrayList<>();
        if (null == items || TextUtils.isEmpty(query)) {
            return result;
        }
        String q = query.toString();
        for (MailAccount item : items) {
           // Stops after 5 accounts. The match uses contains on the lowercased email,
           // with the query already lowercased.
           if(item.getEmail().toLowerCase().contains(q) && result.size() < 5) {
               result.add(item);
           } else if(result.size() >= 5) {
               break;
           }
        }
        return result;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    /**
     * Set items for suggestion
     */
    public void setItems(List<MailAccount> items) {
        // Once items is set, later calls update only the accounts section and leave the list
        // searched by findMatchingItems as it is.
        if(this.items == null) this.items = items;
        getSuggestionsAdapter().setAccounts(items);
    }



    @Override
    protected View getHeaderView(String title, int index, View view, ViewGroup parent) {
        // Reuses the given row when there is one; only its text is set.
        View rowView = null;
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            rowView = inflater.inflate(R.layout.search_suggest_header, parent, false);
        } else {
            rowView = view;
        }
        TextView text = (TextView) rowView.findViewById(R.id.text);
        text.setText(title);
        return rowView;
    }

    @Override
    public void notifyDataSetChanged() {
        // Notifies each section adapter and then this one; because the list's observer is also
        // registered on each child, it may be told more than once.
        getResultsAdapter().notifyDataSetChanged();
        getSuggestionsAdapter().notifyDataSetChanged();
        getRecentSearchesAdapter().notifyDataSetChanged();
        super.notifyDataSetChanged();
    }

    private SearchSuggestionsAdapter getResultsAdapter() {
        // Index 2 must hold a SearchSuggestionsAdapter, or this cast fails; the two getters below
        // rely on indexes 1 and 0 in the same way.
        return ((SearchSuggestionsAdapter)sections.get(2).adapter);
    }

    private AccountsSuggestAdapter getSuggestionsAdapter() {
        return ((AccountsSuggestAdapter)(sections.get(1)).adapter);
    }

    private RecentSearchesAdapter getRecentSearchesAdapter() {
        return (RecentSearchesAdapter)(sections.get(0)).adapter;
    }
}
