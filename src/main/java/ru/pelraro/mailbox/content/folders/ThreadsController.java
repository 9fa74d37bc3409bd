/*
 * Controls a folder shown as a list of threads, with MailThreadRepresentation items and the folder
 * id as the load key. As in the ordinary folder, the thread adapter and the meta-threads adapter
 * share one ItemSelectionController. A plate entry is placed at BannerPosition(0, 0). The
 * composite also gets a converter that turns a list position into the last message id of the
 * thread at that position. Threads are loaded through launchRepresentationListEvent.
 */
package ru.pelraro.mailbox.content.folders;

import android.support.v4.widget.SwipeRefreshLayout;

import java.util.Arrays;

import ru.pelraro.fragments.adapter.AdPositionStrategy;
import ru.pelraro.fragments.adapter.BannerListener;
import ru.pelraro.fragments.adapter.BannerPosition;
import ru.pelraro.fragments.adapter.BannersAdapter;
import ru.pelraro.fragments.adapter.BannersAdapterWrapper;
import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.fragments.adapter.StrategyPositionConverter;
import ru.pelraro.fragments.adapter.ThreadListAdapter;
import ru.pelraro.fragments.adapter.strategies.AdapterItemHolder;
import ru.pelraro.fragments.mailbox.EditModeController;
import ru.pelraro.fragments.mailbox.EmptyViewDecoration;
import ru.pelraro.fragments.mailbox.MailItemsReceiverFragment;
import ru.pelraro.fragments.mailbox.SnackbarListener;
import ru.pelraro.mailbox.ItemObserver;
import ru.pelraro.mailbox.ItemSelectionController;
import ru.pelraro.mailbox.OnMailItemSelectedListener;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailItemsHolder;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.event.EventFactory;
import ru.pelraro.mailbox.content.event.MailItemsEvent;
import ru.pelraro.mailbox.content.header.HeaderInfo;
import ru.pelraro.mailbox.content.header.HeaderInfoBuilder;
import ru.pelraro.utils.Locator;

public class ThreadsController extends MailItemsController<MailThreadRepresentation, Long> {

    private final ThreadListAdapter mAdapter;
    private BannerListener mPlateAdapter;

    public ThreadsController(MailItemsReceiverFragment fragment, SwipeRefreshLayout swipeRefreshLayout,
                             OnMailItemSelectedListener listener, OnRefreshControllerCallback<MailItemsHolder<MailThreadRepresentation>> controllerCallback,
                             EditModeController editModeController, MailBoxFolder folder, SnackbarListener snackbarListener) {
        super(fragment, swipeRefreshLayout, controllerCallback, EmptyViewDecoration.createNoThreadsInFolderState(), editModeController, folder.getId(), snackbarListener, fragment.getActivity());

        ItemSelectionController selectionController = new ItemSelectionController(listener);
        // The adapter must exist before the composite and the converter below are built from it.
        mAdapter = new ThreadListAdapter(getContext(), selectionController);

        mPlateAdapter = new BannerListener(fragment.getActivity());
        BannersAdapterWrapper.AdapterEntry adapterEntry = new BannersAdapterWrapper.AdapterEntry(mPlateAdapter);
        adapterEntry.setStrategy(new BannerPosition(0, 0));
        // Banners get the fragment's activity, which is also this controller's context.
        BannersAdapter bannersAdapter = new BannersAdapter(getContext(), fragment.getActivity());
        BannersAdapterWrapper bannersAdapterWrapper =
                new BannersAdapterWrapper(
                        mAdapter,
                        getThreadsAdapterDecorator(mAdapter),
                        bannersAdapter,
                        getMetaThreadsAdapter(), adapterEntry);
        // The wrapper's data can be null, and then no listeners are attached. The cast requires
        // BannerListener to implement AdPositionStrategy.BannerClickListener.
        if (bannersAdapterWrapper.getData() != null) {
            bannersAdapterWrapper.getData().setBannerClickListener((AdPositionStrategy.BannerClickListener) mPlateAdapter);
            bannersAdapterWrapper.getData().setBannerListener(mPlateAdapter);
        }
        // The composite is fully configured before it goes into setAdapters, which attaches it to
        // the RecyclerView.
        setAdapters(mAdapter, bannersAdapterWrapper);
        getMetaThreadsAdapter().setSelectionController(selectionController);
        // Selection changes reach both the thread adapter and the meta-threads adapter.
        selectionController.setObservers(Arrays.asList(new ItemObserver[]{
                mAdapter,
                getMetaThreadsAdapter()}));
    }

    /**
     * getCustomId reads the item at the given position from the wrapped ThreadListAdapter, casts
     * it to MailThreadRepresentation, and returns its last message id. For example, position 2
     * yields the last message id of the third thread. The position must be a valid index in the
     * thread adapter.
     */
    private StrategyPositionConverter.CustomIdConverter getThreadsAdapterDecorator(ThreadListAdapter threadListAdapter) {
        return new StrategyPositionConverter.CustomIdConverter<AdapterItemHolder, String>(threadListAdapter) {
            @Override
            public String getCustomId(int actualPosition) {
                MailThreadRepresentation item = (MailThreadRepresentation) ((ThreadListAdapter) getAdapter()).getItem(actualPosition);
                return item.getLastMessageId();
            }
        };
    }

    @Override
    public HeaderInfo getHeaderInfoFromItem(MailThreadRepresentation mailThreadRepresentation) {
        // Header info is built from the thread representation itself, not from a single message.
        return HeaderInfoBuilder.createFromRepresentation(mailThreadRepresentation);
    }

    @Override
    public BaseMailMessagesAdapter<MailThreadRepresentation, ?> getMailsAdapter() {
        return mAdapter;
    }

    @Override
    protected MailItemsEvent<MailThreadRepresentation, Long, ?> obtainItemsEvent(MailItemsReceiverFragment fragment, Long folderId) {
        return Locator.from(getContext()).locate(EventFactory.class).launchRepresentationListEvent(fragment, folderId);
    }

    @Override
    public String getMailItemClickName() {
        return "ThreadClick";
    }
}
