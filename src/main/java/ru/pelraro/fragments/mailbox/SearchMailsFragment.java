/*
 * Shows the results of a mailbox search under a query field that offers suggestions. The search
 * object is built in onCreate from the arguments, is given to the SearchController made in
 * createMessagesController, and is changed in place by search and setDateRange before the
 * controller is applied or refreshed. onCreateView wraps the inherited list view in a vertical
 * layout with the field on top. The refresh callback pushes each result set into the list adapter
 * and the decoration. mSearchApplied decides whether a new query applies or refreshes the
 * controller.
 */
package ru.pelraro.fragments.mailbox;

import android.app.SearchManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.pelraro.fragments.adapter.AccountsSuggestAdapter;
import ru.pelraro.fragments.adapter.AdPositionStrategy;
import ru.pelraro.fragments.adapter.BannersAdapterWrapper;
import ru.pelraro.fragments.adapter.CompositeListAdapter;
import ru.pelraro.fragments.adapter.HolderCallback;
import ru.pelraro.fragments.adapter.MailMessagesAdapter;
import ru.pelraro.fragments.adapter.RecentSearchesAdapter;
import ru.pelraro.fragments.adapter.SearchSuggestAdapter;
import ru.pelraro.fragments.adapter.SearchSuggestionsAdapter;
import ru.pelraro.fragments.adapter.maillist.MailItemHolder;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.content.MailItemListState;
import ru.pelraro.mailbox.content.MailItemsHolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.RecentMailboxSearch;
import ru.pelraro.mailbox.content.SnackbarUpdater;
import ru.pelraro.mailbox.content.event.MailItemsEventReceiver;
import ru.pelraro.mailbox.content.folders.BaseMessagesController;
import ru.pelraro.mailbox.content.folders.SearchController;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * Results of a mailbox search; the query comes in the arguments (extra_search_query) or from the
 * query field above the list, which suggests recent searches, accounts and the server's addresses.
 */
public class SearchMailsFragment extends MailsAbstractFragment {

    /**
     * Key of the Parcelable MailboxSearch in the arguments; without it, the SearchManager.QUERY
     * string seeds a new search.
     */
    private static final String EXTRA_SEARCH_QUERY = "extra_search_query";

    /**
     * Handed out by getBannersPresenter; nothing in this class adds positions to it.
     */
    private final AdPositionStrategy mBannersPresenter = new AdPositionStrategy();
    /**
     * This same instance is passed to the SearchController; search and setDateRange change it in
     * place before asking the controller to apply or refresh.
     */
    private MailboxSearch mSearch;
    private SnackbarUpdater mSnackbarUpdater;
    private AutoCompleteTextView mQueryView;
    /**
     * Whether the controller has been applied with a query, so a new query refreshes it.
     */
    private boolean mSearchApplied;

    /**
     * The field of the letter a query looks in.
     */
    public enum SearchType {
        TO,
        FROM,
        SUBJECT,
        TEXT
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // A Parcelable search from the arguments takes precedence; getArguments may be null when
        // the fragment was created without arguments.
        mSearch = arguments == null ? null : (MailboxSearch) arguments.getParcelable(EXTRA_SEARCH_QUERY);
        if (mSearch == null) {
            mSearch = new MailboxSearch();
            // A search asked for on another screen (Intent.ACTION_SEARCH) brings the text typed there.
            mSearch.setSearchText(arguments == null ? null : arguments.getString(SearchManager.QUERY));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inherited list view hosts the snackbars, not the wrapping layout returned below.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        mSnackbarUpdater = new SnackbarUpdater((ViewGroup) view, inflater, getContext());
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        mQueryView = new AutoCompleteTextView(getContext());
        mQueryView.setSingleLine(true);
        mQueryView.setHint(R.string.search_hint);
        mQueryView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // onCreate runs before onCreateView, so the field starts with the incoming query text, or
        // stays empty when there is none.
        mQueryView.setText(mSearch.getSearchText());
        mQueryView.setAdapter(createSuggestAdapter());
        mQueryView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any editor action searches with the trimmed text; returning true marks the
                // action as handled.
                search(v.getText().toString().trim());
                return true;
            }
        });
        mQueryView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
                onSuggestionPicked(parent.getItemAtPosition(position));
            }
        });
        root.addView(mQueryView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 lets the list take all the height left under the single-line
        // field.
        root.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set before initMailsList: with an incoming text the next search from the field
        // refreshes, and with none it applies the controller.
        mSearchApplied = !TextUtils.isEmpty(mSearch.getSearchText());
        initMailsList();
    }

    /**
     * The sections SearchSuggestAdapter fills, in its order: recent searches, accounts, the
     * server's suggestions.
     */
    private SearchSuggestAdapter createSuggestAdapter() {
        CommonDataManager dataManager = CommonDataManager.from(getContext());
        SearchSuggestAdapter adapter = new SearchSuggestAdapter(getContext(), null, dataManager.getMailboxContext());
        // The recent-searches section starts from an empty list.
        adapter.addSection(new CompositeListAdapter.Section(getString(R.string.search_recent),
                new RecentSearchesAdapter(getContext(), new ArrayList<RecentMailboxSearch>())));
        adapter.addSection(new CompositeListAdapter.Section(getString(R.string.search_accounts),
                new AccountsSuggestAdapter(getContext())));
        adapter.addSection(new CompositeListAdapter.Section(getString(R.string.search_suggestions),
                new SearchSuggestionsAdapter(getContext())));
        return adapter;
    }

    private void onSuggestionPicked(Object item) {
        String text = null;
        // Each suggestion kind gives the text to search: a recent search's text, a server
        // suggestion's text or an account's email; any other item gives null and is ignored.
        if (item instanceof RecentMailboxSearch) {
            text = ((RecentMailboxSearch) item).getSearchText();
        } else if (item instanceof SearchSuggestion) {
            text = ((SearchSuggestion) item).getText();
        } else if (item instanceof MailAccount) {
            text = ((MailAccount) item).getEmail();
        }
        if (text != null) {
            // Filling the field first keeps the shown text equal to the query being run.
            mQueryView.setText(text);
            search(text);
        }
    }

    /**
     * Runs the query: the controller is applied with it (with no text it starts nothing), a later
     * query refreshes it. A query with text is kept among the recent searches.
     */
    private void search(String text) {
        mSearch.setSearchText(text);
        // Trace: a first query "abc" with mSearchApplied false applies the controller and sets the
        // flag; a following "def" only refreshes; an empty query applies again and clears the
        // flag, so the next text applies once more.
        if (!mSearchApplied || TextUtils.isEmpty(text)) {
            getMessagesController().onControllerApplied();
            mSearchApplied = !TextUtils.isEmpty(text);
        } else {
            getMessagesController().onRefresh();
        }
        if (!TextUtils.isEmpty(text)) {
            // The recent entry is built from mSearch after the new text was set on it.
            CommonDataManager.from(getContext()).saveRecentSearch(new RecentMailboxSearch(mSearch));
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.mails_fragment;
    }

    @Override
    protected BaseMessagesController<?, ?, ?> createMessagesController() {
        // The same mSearch instance goes in, and the fragment itself fills several of the
        // controller's other roles.
        final SearchController controller = new SearchController(this, getDataProvider(), new SearchRefreshCallback(), this, mSearch,
                new EditModeMailsRegularController(this), this);
        // A tapped result opens in the screen its header names (the search's read screen).
        ((MailMessagesAdapter) controller.getMailsAdapter()).setSelectionListener(new HolderCallback<MailItemHolder<?, MailMessage>>() {
            @Override
            public void onItemClick(MailItemHolder<?, MailMessage> holder) {
                // The controller maps the tapped message to its header info, which supplies the
                // intent of the screen to open.
                startActivity(controller.getHeaderInfoFromItem(holder.getItem()).getViewActivityIntent(getContext()));
            }
        });
        return controller;
    }

    @Override
    protected AdPositionStrategy getBannersPresenter() {
        // Search shows no banners.
        return mBannersPresenter;
    }

    @Override
    @SuppressWarnings("unchecked")
    public MailItemsEventReceiver getReceiver() {
        return getMessagesController().getReceiver();
    }

    /**
     * Limits the results to the period and searches again; a null date leaves that side open.
     */
    public void setDateRange(Date dateStart, Date dateEnd) {
        // Dates become millisecond bounds; for example, a null start with an end date searches
        // everything up to that end.
        mSearch.setDateRange(dateStart == null ? null : new MailboxSearch.SearchBeginDate(dateStart.getTime()),
                dateEnd == null ? null : new MailboxSearch.SearchEndDate(dateEnd.getTime()));
        // Without a view the controller is not refreshed; the range stays in mSearch and applies
        // to the next search.
        if (getView() != null) {
            getMessagesController().onRefresh();
        }
    }

    @Override
    public boolean showSnackbar(SnackbarMessage message) {
        // Before onCreateView there is no updater, so false tells the caller the snackbar was not
        // shown.
        if (mSnackbarUpdater == null) {
            return false;
        }
        mSnackbarUpdater.show(message);
        return true;
    }

    private class SearchRefreshCallback implements BaseMessagesController.OnRefreshControllerCallback<MailItemsHolder<MailMessage>> {

        @Override
        @SuppressWarnings("unchecked")
        public void onUpdateHeadersComplete(MailItemsHolder<MailMessage> result) {
            // The raw List cast lets the message list go into the adapter's item list; the
            // unchecked warning is suppressed on the method.
            getMessagesController().getMailsAdapter().setItems((List) result.getItems());
            // Results turn the decoration's header on, so its empty view shows only over no results.
            getMessagesController().getMailsDecor().setShowHeader(!result.getItems().isEmpty());
            // With no banners nothing else lays the combined list out again over the new items.
            ((BannersAdapterWrapper) getMessagesController().getEndlessAdapter().getWrappedAdapter()).refreshStrategy();
        }

        /**
         * List state and unread counter updates are ignored on this screen.
         */
        @Override
        public void onUpdateMailListState(MailItemListState newState) {
        }

        @Override
        public void onUpdateCounter(long unreadMessagesCount) {
        }
    }
}
