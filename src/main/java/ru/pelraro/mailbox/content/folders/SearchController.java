/*
 * A virtual-folder controller for the search screen. It uses the search empty state and builds its
 * composite around the search adapter alone, without a banners adapter or the meta-threads
 * adapter. It reports true from isFromSearchActivity, and the parent's getHeaderInfoFromItem
 * passes that flag to HeaderInfoBuilder.wrapWithSearchInfo.
 */
package ru.pelraro.mailbox.content.folders;

import android.app.Activity;
import android.support.v4.widget.SwipeRefreshLayout;

import ru.pelraro.fragments.adapter.BannersAdapterWrapper;
import ru.pelraro.fragments.adapter.SearchMailMessagesAdapter;
import ru.pelraro.fragments.mailbox.EditModeController;
import ru.pelraro.fragments.mailbox.EmptyViewDecoration;
import ru.pelraro.fragments.mailbox.MailItemsReceiverFragment;
import ru.pelraro.fragments.mailbox.SnackbarListener;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.OnMailItemSelectedListener;
import ru.pelraro.mailbox.content.MailItemsHolder;
import ru.pelraro.mailbox.content.MailMessage;

public class SearchController extends VirtualFolderController {

    public SearchController(MailItemsReceiverFragment fragment, SwipeRefreshLayout swipeRefreshLayout, OnRefreshControllerCallback<MailItemsHolder<MailMessage>> listener,
                            OnMailItemSelectedListener selectionController, MailboxSearch mailBoxSearch, EditModeController editModeController,
                            SnackbarListener snackbarListener) {
        super(fragment, swipeRefreshLayout, listener, selectionController, EmptyViewDecoration.createSearchEmptyState(), mailBoxSearch, editModeController, snackbarListener);
    }

    @Override
    protected BannersAdapterWrapper createBannersAdapterWrapper(SearchMailMessagesAdapter searchMailMessagesAdapter, Activity activity) {
        // banners are disabled
        return new BannersAdapterWrapper(searchMailMessagesAdapter);
    }

    @Override
    protected boolean isFromSearchActivity() {
        // This flag is passed into HeaderInfoBuilder.wrapWithSearchInfo for every opened item.
        return true;
    }
}
