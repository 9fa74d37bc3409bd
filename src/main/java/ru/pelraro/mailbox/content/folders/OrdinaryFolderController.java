/*
 * Controls the message list of an ordinary folder, with the folder id as the load key. A
 * RegularMailMessagesAdapter and the meta-threads adapter share one ItemSelectionController. The
 * messages adapter is placed inside a banners composite that also holds a plate entry at
 * BannerPosition(0, 0) and a sort strategy chosen from the folder. The result is handed to
 * setAdapters. Messages are loaded through an event from the EventFactory found by Locator.
 */
package ru.pelraro.mailbox.content.folders;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;

import java.util.Arrays;

import ru.pelraro.fragments.adapter.AdPositionStrategy;
import ru.pelraro.fragments.adapter.BannerListener;
import ru.pelraro.fragments.adapter.BannerPosition;
import ru.pelraro.fragments.adapter.BannersAdapter;
import ru.pelraro.fragments.adapter.BannersAdapterWrapper;
import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.fragments.adapter.BaseSortStrategy;
import ru.pelraro.fragments.adapter.DateSortStrategy;
import ru.pelraro.fragments.adapter.RegularMailMessagesAdapter;
import ru.pelraro.fragments.mailbox.EditModeController;
import ru.pelraro.fragments.mailbox.EmptyViewDecoration;
import ru.pelraro.fragments.mailbox.MailItemsReceiverFragment;
import ru.pelraro.fragments.mailbox.SnackbarListener;
import ru.pelraro.mailbox.ItemObserver;
import ru.pelraro.mailbox.ItemSelectionController;
import ru.pelraro.mailbox.OnMailItemSelectedListener;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailItemsHolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.event.EventFactory;
import ru.pelraro.mailbox.content.event.MailItemsEvent;
import ru.pelraro.mailbox.content.header.HeaderInfo;
import ru.pelraro.mailbox.content.header.HeaderInfoBuilder;
import ru.pelraro.utils.Locator;

public class OrdinaryFolderController extends MailItemsController<MailMessage, Long> {

    private final RegularMailMessagesAdapter mAdapter;
    private BannerListener mPlateAdapter;

    public OrdinaryFolderController(FragmentActivity activity, MailItemsReceiverFragment fragment, SwipeRefreshLayout swipeRefreshLayout, OnMailItemSelectedListener listener, OnRefreshControllerCallback<MailItemsHolder<MailMessage>> controllerCallback,
                                    EditModeController editModeController, MailBoxFolder folder, SnackbarListener snackbarListener, Activity banner) {
        // The activity is also the base controller's context. The separate banner Activity is only
        // passed on to the BannersAdapter.
        super(fragment, swipeRefreshLayout, controllerCallback, EmptyViewDecoration.createNoMailsState(), editModeController, folder.getId(), snackbarListener, activity);
        ItemSelectionController selectionController = new ItemSelectionController(listener);
        // The adapter must exist before the banners wrapper is built, because the wrapper takes it
        // as its primary adapter.
        mAdapter = new RegularMailMessagesAdapter(getContext(), selectionController);
        setAdapters(mAdapter, createBannersAdapterWrapper(mAdapter, activity, folder.getId(), banner));
        getMetaThreadsAdapter().setSelectionController(selectionController);
        // Both the messages adapter and the meta-threads adapter observe the one selection
        // controller. A selection made in either list is reported to both.
        selectionController.setObservers(Arrays.asList(new ItemObserver[]{
                mAdapter,
                getMetaThreadsAdapter()}));
    }

    /**
     * Also assigns mPlateAdapter as a side effect. That BannerListener is both the plate entry in
     * the composite and the click and banner listener for the wrapper's data.
     */
    private BannersAdapterWrapper createBannersAdapterWrapper(RegularMailMessagesAdapter adapter, FragmentActivity activity, long folderId, Activity banner) {
        mPlateAdapter = new BannerListener(activity);
        BannersAdapterWrapper.AdapterEntry adapterEntry = new BannersAdapterWrapper.AdapterEntry(mPlateAdapter);
        adapterEntry.setStrategy(new BannerPosition(0, 0));
        BaseSortStrategy baseSortStrategy;
        // The outbox is ordered by DateSortStrategy. Every other folder uses the plain
        // BaseSortStrategy.
        if (MailBoxFolder.isOutbox(folderId)) {
            baseSortStrategy = new DateSortStrategy();
        } else {
            baseSortStrategy = new BaseSortStrategy();
        }
        BannersAdapterWrapper bannersAdapterWrapper =
                new BannersAdapterWrapper(
                        adapter,
                        new BannersAdapter(getContext(), banner),
                        getMetaThreadsAdapter(),
                        baseSortStrategy, adapterEntry);
        // The wrapper's data can be null, and then no listeners are attached. The cast requires
        // BannerListener to implement AdPositionStrategy.BannerClickListener, or a
        // ClassCastException is thrown here.
        if (bannersAdapterWrapper.getData() != null) {
            bannersAdapterWrapper.getData().setBannerClickListener((AdPositionStrategy.BannerClickListener) mPlateAdapter);
            bannersAdapterWrapper.getData().setBannerListener(mPlateAdapter);
        }
        return bannersAdapterWrapper;
    }

    @Override
    protected MailItemsEvent<MailMessage, Long, ?> obtainItemsEvent(MailItemsReceiverFragment fragment, Long folderId) {
        return Locator.from(getContext()).locate(EventFactory.class).launchMessageListEvent(fragment, folderId, true);
    }

    @Override
    public BaseMailMessagesAdapter<MailMessage, ?> getMailsAdapter() {
        return mAdapter;
    }

    @Override
    public HeaderInfo getHeaderInfoFromItem(MailMessage mailMessage) {
        return HeaderInfoBuilder.createFromMessage(mailMessage);
    }

    @Override
    public String getMailItemClickName() {
        // The same click name is returned by VirtualFolderController.
        return "MailClick";
    }
}
