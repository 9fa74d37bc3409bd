/*
 * Controls a message list defined by a MailboxSearch, meaning search text and/or a state filter,
 * instead of by a folder. It uses a SearchMailMessagesAdapter, a banners composite with the
 * meta-threads adapter, and a VirtualHeadersEventReceiver. Loading starts in onControllerApplied,
 * and only when the search has text or a state filter. SearchController changes the composite and
 * the search-activity flag through the two overridable hooks.
 */
package ru.pelraro.mailbox.content.folders;

import android.app.Activity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;

import ru.pelraro.fragments.adapter.BannersAdapter;
import ru.pelraro.fragments.adapter.BannersAdapterWrapper;
import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.fragments.adapter.SearchMailMessagesAdapter;
import ru.pelraro.fragments.mailbox.EditModeController;
import ru.pelraro.fragments.mailbox.EmptyViewDecoration;
import ru.pelraro.fragments.mailbox.MailItemsReceiverFragment;
import ru.pelraro.fragments.mailbox.SnackbarListener;
import ru.pelraro.fragments.mailbox.VirtualHeadersEventReceiver;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.OnMailItemSelectedListener;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;
import ru.pelraro.mailbox.content.MailItemsHolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.event.EventFactory;
import ru.pelraro.mailbox.content.event.MailItemsEvent;
import ru.pelraro.mailbox.content.event.MailItemsEventReceiver;
import ru.pelraro.mailbox.content.header.HeaderInfo;
import ru.pelraro.mailbox.content.header.HeaderInfoBuilder;
import ru.pelraro.utils.Locator;

public class VirtualFolderController extends MailItemsController<MailMessage, MailboxSearch> {

    private final SearchMailMessagesAdapter mAdapter;
    /**
     * This is the same MailboxSearch that the parent holds as its load key. It is kept here so
     * onControllerApplied and getHeaderInfoFromItem can read it.
     */
    private final MailboxSearch mMailBoxSearch;

    public VirtualFolderController(MailItemsReceiverFragment fragment, SwipeRefreshLayout swipeRefreshLayout,
                                   OnRefreshControllerCallback<MailItemsHolder<MailMessage>> listener,
                                   OnMailItemSelectedListener selectionController,
                                   EmptyViewDecoration emptyViewDecoration,
                                   MailboxSearch initData, EditModeController editModeController,
                                   SnackbarListener snackbarListener) {
        super(fragment, swipeRefreshLayout, listener, emptyViewDecoration, editModeController, initData, snackbarListener, fragment.getActivity());
        mMailBoxSearch = initData;
        // The fragment's activity must implement AccessibilityErrorDelegate, or this cast throws
        // ClassCastException.
        AccessCallBackHolder accessCallBackHolder = new AccessCallBackHolder((AccessibilityErrorDelegate) getContext(), null);
        mAdapter = new SearchMailMessagesAdapter(getContext(), selectionController, accessCallBackHolder);
        // createBannersAdapterWrapper is overridable and runs during this constructor. An override
        // runs before its own subclass's constructor body, so it must depend only on its
        // arguments.
        setAdapters(mAdapter, createBannersAdapterWrapper(mAdapter, fragment.getActivity()));
    }

    protected BannersAdapterWrapper createBannersAdapterWrapper(SearchMailMessagesAdapter searchMailMessagesAdapter, Activity activity) {
        return new BannersAdapterWrapper(searchMailMessagesAdapter, new BannersAdapter(getContext(), activity), getMetaThreadsAdapter());
    }

    @Override
    MailItemsEventReceiver<MailItemsHolder<MailMessage>> createHeadersEventReceiver() {
        return new VirtualHeadersEventReceiver<>(this);
    }

    @Override
    public void onControllerApplied() {
        // With empty search text and no state filter (a virtual folder's) there is no query to
        // run, so no refresh starts and endless appending is switched off.
        if (!TextUtils.isEmpty(mMailBoxSearch.getSearchText()) || mMailBoxSearch.hasStateFilter()) {
            startRefresh();
            super.onControllerApplied();
        } else {
            // The parent's onControllerApplied is not called in this branch, so nothing is loaded
            // until the controller is applied again with a real query.
            getEndlessAdapter().setKeepOnAppending(false);
        }
    }

    @Override
    protected MailItemsEvent<MailMessage, MailboxSearch, ?> obtainItemsEvent(MailItemsReceiverFragment fragment, MailboxSearch boxSearch) {
        return Locator.from(getContext()).locate(EventFactory.class).launchSearchMessagesEvent(fragment, boxSearch, true);
    }

    @Override
    public BaseMailMessagesAdapter<MailMessage, ?> getMailsAdapter() {
        return mAdapter;
    }

    @Override
    public HeaderInfo getHeaderInfoFromItem(MailMessage mailMessage) {
        // isFromSearchActivity is false here and true in SearchController. That flag and the
        // search are both added to the message's header info.
        return HeaderInfoBuilder.wrapWithSearchInfo(HeaderInfoBuilder.createFromMessage(mailMessage), mMailBoxSearch, isFromSearchActivity());
    }

    @Override
    public String getMailItemClickName() {
        return "MailClick";
    }

    protected boolean isFromSearchActivity() {
        return false;
    }

}
