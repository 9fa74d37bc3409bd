package ru.pelraro.fragments.mailbox;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.my.mail.R;

import java.util.Date;

import ru.pelraro.fragments.adapter.AdPositionStrategy;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.content.MailItemListState;
import ru.pelraro.mailbox.content.MailItemsHolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.SnackbarUpdater;
import ru.pelraro.mailbox.content.event.MailItemsEventReceiver;
import ru.pelraro.mailbox.content.folders.BaseMessagesController;
import ru.pelraro.mailbox.content.folders.SearchController;

/**
 * Results of a mailbox search; the query comes in the arguments (extra_search_query).
 */
public class SearchMailsFragment extends MailsAbstractFragment {

    private static final String EXTRA_SEARCH_QUERY = "extra_search_query";

    private final AdPositionStrategy mBannersPresenter = new AdPositionStrategy();
    private MailboxSearch mSearch;
    private SnackbarUpdater mSnackbarUpdater;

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
        mSearch = arguments == null ? null : (MailboxSearch) arguments.getParcelable(EXTRA_SEARCH_QUERY);
        if (mSearch == null) {
            mSearch = new MailboxSearch();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        mSnackbarUpdater = new SnackbarUpdater((ViewGroup) view, inflater, getContext());
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initMailsList();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.mails_fragment;
    }

    @Override
    protected BaseMessagesController<?, ?, ?> createMessagesController() {
        return new SearchController(this, getDataProvider(), new SearchRefreshCallback(), this, mSearch,
                new EditModeMailsRegularController(this), this);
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
        mSearch.setDateRange(dateStart == null ? null : new MailboxSearch.SearchBeginDate(dateStart.getTime()),
                dateEnd == null ? null : new MailboxSearch.SearchEndDate(dateEnd.getTime()));
        if (getView() != null) {
            getMessagesController().onRefresh();
        }
    }

    @Override
    public boolean showSnackbar(SnackbarMessage message) {
        if (mSnackbarUpdater == null) {
            return false;
        }
        mSnackbarUpdater.show(message);
        return true;
    }

    private class SearchRefreshCallback implements BaseMessagesController.OnRefreshControllerCallback<MailItemsHolder<MailMessage>> {

        @Override
        public void onUpdateHeadersComplete(MailItemsHolder<MailMessage> result) {
        }

        @Override
        public void onUpdateMailListState(MailItemListState newState) {
        }

        @Override
        public void onUpdateCounter(long unreadMessagesCount) {
        }
    }
}
