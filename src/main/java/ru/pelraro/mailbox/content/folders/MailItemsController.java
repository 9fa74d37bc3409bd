/*
 * Shared base for mail list controllers. It wires a RecyclerView to an endless-loading adapter, a
 * scroll decoration that asks for more pages, and a prefetch decoration, and it keeps a
 * connectivity broadcast receiver registered for the controller's whole life. The constructor
 * registers that receiver. Each subclass must then call setAdapters once from its own constructor.
 * setAdapters wraps the subclass's composite adapter in the endless adapter and subscribes the
 * scroll loader to network changes. destroy undoes the decorations, frees the banners and
 * unregisters the receiver, so it relies on setAdapters having run.
 */
package ru.pelraro.mailbox.content.folders;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.fragments.adapter.BannersAdapter;
import ru.pelraro.fragments.adapter.BannersAdapterWrapper;
import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.fragments.adapter.CompositeAdapter;
import ru.pelraro.fragments.adapter.EndlessMailsAdapter;
import ru.pelraro.fragments.adapter.EndlessScrollDecoration;
import ru.pelraro.fragments.mailbox.EditModeController;
import ru.pelraro.fragments.mailbox.EmptyViewDecoration;
import ru.pelraro.fragments.mailbox.MailItemsEventListener;
import ru.pelraro.fragments.mailbox.MailItemsReceiverFragment;
import ru.pelraro.fragments.mailbox.PrefetchDecoration;
import ru.pelraro.fragments.mailbox.SnackbarListener;
import ru.pelraro.mailbox.NetworkStateReceiver;
import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.mailbox.content.MailItemsHolder;
import ru.pelraro.mailbox.content.event.MailItemsEventReceiver;
import ru.pelraro.util.NetworkStateListener;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.safeutils.BroadcastHelper;

@LogConfig(logLevel = Level.V, logTag = "MailItemsController")
public abstract class MailItemsController<T extends MailItem<?>, ID extends Serializable> extends BaseMessagesController<T, MailItemsHolder<T>, ID> {
    private static final Log LOG = Log.getLog(MailItemsController.class);

    /**
     * These three fields stay null until setAdapters runs, so getEndlessAdapter and destroy only
     * work after a subclass constructor has called it.
     */
    private EndlessMailsAdapter<? extends BaseMailMessagesAdapter<T, ?>> mEndlessAdapter;
    private ActiveNetworkStateReceiver mNetworkReceiver;

    /**
     * This field initializer runs inside this class's constructor, before any subclass constructor
     * body or subclass field initializer. An override of createHeadersEventReceiver must therefore
     * not read subclass fields.
     */
    private MailItemsEventReceiver<MailItemsHolder<T>> mReceiver = createHeadersEventReceiver();

    private EndlessScrollDecoration mAdapterLoader;
    private PrefetchDecoration mMailContentsPrefetchDecoration;

    MailItemsController(MailItemsReceiverFragment fragment, SwipeRefreshLayout swipeRefreshLayout, OnRefreshControllerCallback<MailItemsHolder<T>> listener, EmptyViewDecoration emptyViewDecoration, EditModeController editModeController, ID initData, @Nullable SnackbarListener snackbarListener, Context context) {
        super(fragment, swipeRefreshLayout, listener, emptyViewDecoration, editModeController, initData, snackbarListener, context);
        mNetworkReceiver = new ActiveNetworkStateReceiver(context);
        // Listens for connectivity broadcasts. The only matching unregister is in destroy, so
        // every controller built here must be destroyed to release the registration.
        BroadcastHelper.from(getContext()).registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)).call();
    }

    /**
     * Builds the adapter chain once per controller. The endless adapter wraps the composite, the
     * scroll loader needs the endless adapter and the raw mail adapter, and the chain is attached
     * to the RecyclerView before the loader starts hearing network changes.
     */
    protected void setAdapters(BaseMailMessagesAdapter<T, ?> adapter, CompositeAdapter<?> wrapper) {
        mEndlessAdapter = new EndlessMailsAdapter<>(getContext(), wrapper, adapter);
        mAdapterLoader = new EndlessScrollDecoration(mEndlessAdapter, adapter, this);
        mMailContentsPrefetchDecoration = new PrefetchDecoration(getDataManager());
        getRecyclerView().setAdapter(mEndlessAdapter);
        getRecyclerView().addItemDecoration(mAdapterLoader);
        getRecyclerView().addItemDecoration(mMailContentsPrefetchDecoration);
        // Passing false means the loader gets no replay of the cached state. It reacts only to
        // connectivity changes that arrive after this call.
        mNetworkReceiver.addListener(mAdapterLoader, false);
    }

    MailItemsEventReceiver<MailItemsHolder<T>> createHeadersEventReceiver() {
        return new MailItemsEventListener<>(this);
    }

    @Override
    public MailItemsEventReceiver<MailItemsHolder<T>> getReceiver() {
        return mReceiver;
    }

    @Override
    public EndlessMailsAdapter<? extends BaseMailMessagesAdapter<T, ?>> getEndlessAdapter() {
        return mEndlessAdapter;
    }

    @Override
    public void destroy() {
        super.destroy();
        getRecyclerView().removeItemDecoration(mAdapterLoader);
        getRecyclerView().removeItemDecoration(mMailContentsPrefetchDecoration);
        // Positions in the wrapped adapter are invalidated before its banners are released.
        mEndlessAdapter.getWrappedAdapter().invalidatePositions();
        CompositeAdapter<?> wrappedAdapter = mEndlessAdapter.getWrappedAdapter();
        // Only a BannersAdapterWrapper can hold a banners adapter, and even then it may be null,
        // for example in the search wrapper built with only a messages adapter.
        if (wrappedAdapter instanceof BannersAdapterWrapper) {
            BannersAdapter bannersAdapter = ((BannersAdapterWrapper) wrappedAdapter).getBannersAdapter();
            if (bannersAdapter != null) {
                bannersAdapter.release();
            }
        }
        BroadcastHelper.from(getContext()).unregisterReceiver(mNetworkReceiver).call();
    }

    /**
     * A network receiver that fans each state change out to the listeners registered on it. It
     * caches the latest state so that a listener added later can be handed that state at once.
     */
    protected static class ActiveNetworkStateReceiver extends NetworkStateReceiver {
        private NetworkState mLastNetworkState;
        private List<NetworkStateListener> mListenerList = new ArrayList<>();

        public ActiveNetworkStateReceiver(Context contex) {
            super(contex);
            // Seeds the cache with the state at construction time, so the replay in addListener
            // has a value before any broadcast arrives.
            mLastNetworkState = getNetworkState(contex, getNetworkInfo(contex));
        }

        @Override
        protected void onNetworkStateChanged(NetworkState networkState) {
            // The state is cached before listeners run, so a later addListener replays the newest
            // value.
            mLastNetworkState = networkState;
            for (NetworkStateListener listener : mListenerList) {
                listener.onNetworkStateChanged(networkState);
            }
        }

        /**
         * Duplicates are not checked, so a listener added twice is notified twice. If
         * callIfImmediately is true and a state is cached, the listener is called at once with
         * that state.
         */
        public void addListener(NetworkStateListener listener, boolean callIfImmediately) {
            mListenerList.add(listener);
            if (mLastNetworkState != null && callIfImmediately) {
                listener.onNetworkStateChanged(mLastNetworkState);
            }
        }
    }
}
