/*
 * Controller for a regular mail folder list. The constructor registers a connectivity receiver,
 * then builds a MessagesAdapter, wraps it with banners and the meta-thread adapter in a
 * BannersAdapterWrapper, and sets that, wrapped again in an EndlessMailsAdapter, on the
 * RecyclerView with endless-scroll and prefetch decorations. A single ItemSelectionController
 * feeds selection state to both the messages adapter and the meta-thread adapter. Items come from
 * a common-list event launched through EventFactory for the folder id. destroy undoes the
 * decorations, banners and receiver registration made during construction.
 */
package ru.pelraro.mailbox.content.folders;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.fragments.adapter.AdPositionStrategy;
import ru.pelraro.fragments.adapter.BannerListener;
import ru.pelraro.fragments.adapter.BannerPosition;
import ru.pelraro.fragments.adapter.BannersAdapter;
import ru.pelraro.fragments.adapter.BannersAdapterWrapper;
import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.fragments.adapter.BaseSortStrategy;
import ru.pelraro.fragments.adapter.CompositeAdapter;
import ru.pelraro.fragments.adapter.DateSortStrategy;
import ru.pelraro.fragments.adapter.EndlessMailsAdapter;
import ru.pelraro.fragments.adapter.EndlessScrollDecoration;
import ru.pelraro.fragments.adapter.MessagesAdapter;
import ru.pelraro.fragments.adapter.StrategyPositionConverter;
import ru.pelraro.fragments.adapter.strategies.AdapterItemHolder;
import ru.pelraro.fragments.mailbox.EditModeController;
import ru.pelraro.fragments.mailbox.EmptyViewDecoration;
import ru.pelraro.fragments.mailbox.MailItemsEventListener;
import ru.pelraro.fragments.mailbox.MailItemsReceiverFragment;
import ru.pelraro.fragments.mailbox.PrefetchDecoration;
import ru.pelraro.fragments.mailbox.SnackbarListener;
import ru.pelraro.mailbox.ItemObserver;
import ru.pelraro.mailbox.ItemSelectionController;
import ru.pelraro.mailbox.NetworkStateReceiver;
import ru.pelraro.mailbox.OnMailItemSelectedListener;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailListItem;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MetaThread;
import ru.pelraro.mailbox.content.event.EventFactory;
import ru.pelraro.mailbox.content.event.MailItemsEvent;
import ru.pelraro.mailbox.content.event.MailItemsEventReceiver;
import ru.pelraro.mailbox.content.header.HeaderInfo;
import ru.pelraro.mailbox.content.header.HeaderInfoBuilder;
import ru.pelraro.util.NetworkStateListener;
import ru.pelraro.utils.Locator;
import ru.pelraro.utils.safeutils.BroadcastHelper;

public class CommonFolderController extends BaseMessagesController<MailListItem<?>, List<MailListItem<?>>, Long> {
    /**
     * Stored raw-typed; getMailsAdapter casts it to the list item type on each call.
     */
    private BaseMailMessagesAdapter<?, ?> mAdapter;
    private EndlessMailsAdapter<? extends BaseMailMessagesAdapter<MailListItem<?>, ?>> mEndlessAdapter;
    private EndlessScrollDecoration mAdapterLoader;
    /**
     * Field initializers run after the super constructor returns, so this receiver is null while
     * BaseMessagesController's constructor runs.
     */
    private MailItemsEventReceiver<List<MailListItem<?>>> mReceiver = createHeadersEventReceiver();
    private PrefetchDecoration mMailContentsPrefetchDecoration;
    private ActiveNetworkStateReceiver mNetworkReceiver;

    public CommonFolderController(
            FragmentActivity activity,
            SwipeRefreshLayout swipeRefreshLayout,
            OnRefreshControllerCallback<List<MailListItem<?>>> callback,
            OnMailItemSelectedListener onMailItemSelectedListener,
            MailItemsReceiverFragment accessorFragment,
            EditModeController editModeController, MailBoxFolder folder,
            @Nullable SnackbarListener listener, Activity baseActivity) {
        super(accessorFragment, swipeRefreshLayout, callback, EmptyViewDecoration.createNoMailsState(), editModeController,
                folder.getId(), listener, baseActivity);
        // Must exist before initAdapters, because setAdapters registers the scroll loader as a
        // listener on this receiver.
        mNetworkReceiver = new ActiveNetworkStateReceiver(baseActivity);
        BroadcastHelper.from(getContext())
                .registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
                .call();
        initAdapters(onMailItemSelectedListener, folder, activity, baseActivity);
    }

    private void initAdapters(OnMailItemSelectedListener onMailItemSelectedListener, MailBoxFolder folder, FragmentActivity activity, Activity baseActivity) {
        // One selection controller for both adapters; both are registered as observers below so a
        // selection change reaches each of them.
        ItemSelectionController selectionController = new ItemSelectionController(onMailItemSelectedListener);
        // A separate MetaThreadActions instance from the meta-thread adapter's, so open and action
        // flags are tracked per adapter.
        mAdapter = new MessagesAdapter(getContext(), selectionController, new MetaThreadActions());

        BannersAdapterWrapper wrapper = createBannersAdapterWrapper(mAdapter, activity, folder.getId(), baseActivity);
        // Raw cast so the wildcard-typed adapter fits setAdapters' generic parameter.
        setAdapters((BaseMailMessagesAdapter) mAdapter, wrapper);
        getMetaThreadsAdapter().setSelectionController(selectionController);
        selectionController.setObservers(Arrays.asList(new ItemObserver[]{mAdapter, getMetaThreadsAdapter()}));
    }

    private BannersAdapterWrapper createBannersAdapterWrapper(final BaseMailMessagesAdapter adapter, final FragmentActivity activity, final long folderId, Activity baseActivity) {
        BannerListener bannerListener = new BannerListener(activity);
        BannersAdapterWrapper.AdapterEntry entry =
                new BannersAdapterWrapper.AdapterEntry(bannerListener);
        entry.setStrategy(new BannerPosition(0, 0));

        BaseSortStrategy strategy;
        // Outbox lists use DateSortStrategy; every other folder uses the base strategy.
        if (MailBoxFolder.isOutbox(folderId)) {
            strategy = new DateSortStrategy();
        } else {
            strategy = new BaseSortStrategy();
        }
        BannersAdapterWrapper wrapper = new
                BannersAdapterWrapper(adapter, getAdapterDecorator(), new BannersAdapter(getContext(), baseActivity), getMetaThreadsAdapter(), strategy, entry);
        // Banner listeners are attached only when the wrapper has data; otherwise they are
        // skipped.
        if (wrapper.getData() != null) {
            // The same BannerListener serves as both click listener and banner listener, so the
            // cast requires it to implement BannerClickListener.
            wrapper.getData().setBannerClickListener(((AdPositionStrategy.BannerClickListener) bannerListener));
            wrapper.getData().setBannerListener(bannerListener);
        }
        return wrapper;
    }

    private MailItemsEventReceiver<List<MailListItem<?>>> createHeadersEventReceiver() {
        // Runs from a field initializer and passes this controller while construction is still
        // under way.
        return new MailItemsEventListener<>(this);
    }

    @Override
    public MailItemsEventReceiver<List<MailListItem<?>>> getReceiver() {
        return mReceiver;
    }

    @Override
    public BaseMailMessagesAdapter<MailListItem<?>, ?> getMailsAdapter() {
        //noinspection unchecked
        return (BaseMailMessagesAdapter<MailListItem<?>, ?>) mAdapter;
    }

    @Override
    public EndlessMailsAdapter<? extends BaseMailMessagesAdapter<MailListItem<?>, ?>> getEndlessAdapter() {
        return mEndlessAdapter;
    }

    @Override
    public HeaderInfo getHeaderInfoFromItem(MailListItem item) {
        // Messages and thread representations each have their own builder; any other item type,
        // MetaThread included, yields null.
        if (item instanceof MailMessage) {
            return HeaderInfoBuilder.createFromCommonMessage((MailMessage) item);
        } else if (item instanceof MailThreadRepresentation) {
            return HeaderInfoBuilder.createFromCommonRepresentation((MailThreadRepresentation) item);
        } else {
            return null;
        }
    }

    @Override
    protected MailItemsEvent<MailListItem<?>, Long, ?> obtainItemsEvent(MailItemsReceiverFragment accessorFragment, Long containerId) {
        // Launches a new common-list event through the EventFactory found by the Locator, using
        // the folder id as the container id.
        return Locator.from(getContext())
                .locate(EventFactory.class)
                .launchCommonListEvent(accessorFragment, containerId, true);
    }

    @Override
    public void destroy() {
        super.destroy();
        // Removes the decorations added in setAdapters, releases the banners adapter made with the
        // wrapper and unregisters the receiver registered in the constructor.
        getRecyclerView().removeItemDecoration(mAdapterLoader);
        getRecyclerView().removeItemDecoration(mMailContentsPrefetchDecoration);
        ((BannersAdapterWrapper)mEndlessAdapter.getWrappedAdapter()).refreshStrategy();
        mEndlessAdapter.getWrappedAdapter().invalidatePositions();
        ((BannersAdapterWrapper)mEndlessAdapter.getWrappedAdapter()).getBannersAdapter().release();
        BroadcastHelper.from(getContext()).unregisterReceiver(mNetworkReceiver).call();
    }

    private void setAdapters(BaseMailMessagesAdapter<MailListItem<?>, ?> adapter, CompositeAdapter<?> wrapper) {
        // The endless adapter shows the composite wrapper but also keeps the plain mails adapter.
        mEndlessAdapter = new EndlessMailsAdapter<>(getContext(), wrapper, adapter);
        // Passes this controller as the load listener, so scrolling ends in onMoreItemsRequired or
        // onRefreshRequired.
        mAdapterLoader = new EndlessScrollDecoration(mEndlessAdapter, adapter, this);
        // Prefetching reads through the data manager, which BaseMessagesController looks up from
        // the context.
        mMailContentsPrefetchDecoration = new PrefetchDecoration(getDataManager());
        // The endless adapter is the one set on the view, so positions seen by the RecyclerView
        // include banner and loader rows.
        getRecyclerView().setAdapter(mEndlessAdapter);
        getRecyclerView().addItemDecoration(mAdapterLoader);
        getRecyclerView().addItemDecoration(mMailContentsPrefetchDecoration);
        // With false, the loader is not told the current state now and hears only later changes.
        mNetworkReceiver.addListener(mAdapterLoader, false);
    }

    private StrategyPositionConverter.CustomIdConverter getAdapterDecorator() {
        // Maps an adapter position to an id string: a message's id, a thread's or meta thread's
        // last message id, and an empty string for any other item.
        return new StrategyPositionConverter.CustomIdConverter<AdapterItemHolder, String>(mAdapter) {

            @Override
            public String getCustomId(int position) {
                MailListItem item = ((MessagesAdapter) getAdapter()).getItem(position);
                if (item instanceof MailMessage)
                    return ((MailMessage) item).getId();
                if (item instanceof MailThreadRepresentation)
                    return ((MailThreadRepresentation) item).getLastMessageId();
                if (item instanceof MetaThread)
                    return ((MetaThread) item).getLastMessageId();
                return "";
            }
        };
    }

    @Override
    public String getMailItemClickName() {
        return "CommonMailClick";
    }

    /**
     * Keeps the last network state and passes each change to the registered listeners, in the
     * order they were added.
     */
    private static class ActiveNetworkStateReceiver extends NetworkStateReceiver {
        private List<NetworkStateListener> mListenerList = new ArrayList<>();
        private NetworkStateReceiver.NetworkState mLastNetworkState;

        public ActiveNetworkStateReceiver(Context context) {
            super(context);
            // Read once at construction, so addListener with notifyNow has a state to report
            // before the first broadcast.
            mLastNetworkState = getNetworkState(context, getNetworkInfo(context));
        }

        @Override
        protected void onNetworkStateChanged(NetworkState networkState) {
            mLastNetworkState = networkState;
            for (NetworkStateListener listener : mListenerList) {
                listener.onNetworkStateChanged(mLastNetworkState);
            }
        }

        public void addListener(NetworkStateListener listener, boolean notifyNow) {
            mListenerList.add(listener);
            // A listener is notified at once only when asked and a state is already known;
            // otherwise it waits for the next change.
            if (mLastNetworkState != null && notifyNow) {
                listener.onNetworkStateChanged(mLastNetworkState);
            }
        }
    }
}
