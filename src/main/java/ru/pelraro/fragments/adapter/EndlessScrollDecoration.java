/*
 * Decides when to ask a LoadMoreListener for a refresh or for more items in an endless list. Each
 * draw pass without a structural change reports the last visible position. A retry click, the
 * adapter turning appending back on, and network recovery each set a flag that forces the next
 * near-end check to load. Nothing is requested while the EndlessAdapter has appending off.
 */
package ru.pelraro.fragments.adapter;

import android.graphics.Canvas;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import ru.pelraro.mailbox.NetworkStateReceiver;
import ru.pelraro.util.NetworkStateListener;
import ru.pelraro.utils.ConnectionUtils;

public class EndlessScrollDecoration extends RecyclerView.ItemDecoration implements View.OnClickListener, EndlessAdapter.KeepOnAppendingListener, ScrollPositionListener, NetworkStateListener {

    private final ScrollPositionListener.LoadMoreListener loadMoreListener;

    /**
     * Total row count, footer included, at the moment the last request was sent; another load at
     * the same count waits for loadRequested.
     */
    private int itemCountAtLastLoad = 0;

    private final EndlessAdapter<?> endlessAdapter;

    private final RecyclerView.Adapter<?> wrappedAdapter;

    private boolean refreshRequested = false;

    private boolean loadRequested = false;

    private boolean networkAvailable;

    public EndlessScrollDecoration(EndlessAdapter<?> endlessAdapter, RecyclerView.Adapter<?> wrappedAdapter, ScrollPositionListener.LoadMoreListener loadMoreListener) {
        this.endlessAdapter = endlessAdapter;
        this.wrappedAdapter = wrappedAdapter;
        // Takes over the adapter's flag listener and click listener slots, replacing any earlier
        // ones.
        this.endlessAdapter.setKeepOnAppendingListener(this);
        this.endlessAdapter.setClickListener(this);
        this.loadMoreListener = loadMoreListener;
        networkAvailable = ConnectionUtils.isNetworkAvailable(this.endlessAdapter.getContext());
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Skipped on passes where the structure changed; the cast requires a LinearLayoutManager.
        if (!state.didStructureChange()) {
            final int lastVisibleItemPosition = ((LinearLayoutManager) parent.getLayoutManager()).findLastVisibleItemPosition();
            onLastVisiblePosition(lastVisibleItemPosition);
        }
    }

    @Override
    public void onClick(View v) {
        if (networkAvailable) {
            loadRequested = true;
            // The wrapped count is the footer's position, so the check runs as if the footer were
            // the last visible row.
            onLastVisiblePosition(wrappedAdapter.getItemCount());
        }
    }

    @Override
    public void onLastVisiblePosition(int lastVisiblePosition) {
        if (!endlessAdapter.isKeepOnAppending()) {
            return;
        }

        if (lastVisiblePosition >= endlessAdapter.getItemCount()) {
            throw new IndexOutOfBoundsException("lastVisiblePosition was: " + lastVisiblePosition + ", but itemCount: " + endlessAdapter.getItemCount());
        }

        if (!tryRequestRefresh()) {
            if (isNearEnd(lastVisiblePosition)) {
                // Example: a load at 51 rows sets itemCountAtLastLoad to 51. Later draws with the
                // last visible row at 45 pass 45 + 10 >= 51, but they send nothing until the count
                // changes or a load is forced.
                if (itemCountAtLastLoad != endlessAdapter.getItemCount() || loadRequested) {
                    resetLoadState();
                    loadMoreListener.onMoreItemsRequired();
                }
            }
        }
    }

    private boolean tryRequestRefresh() {
        final boolean isListEmpty = wrappedAdapter.getItemCount() == 0;
        // An empty wrapped list asks for a refresh once. The guard clears only when items appear,
        // so a list that empties again later can ask again.
        if (isListEmpty && !refreshRequested) {
            refreshRequested = true;
            resetLoadState();
            loadMoreListener.onRefreshRequired();
            return true;
        } else if (!isListEmpty) {
            refreshRequested = false;
        }
        return false;
    }

    private void resetLoadState() {
        itemCountAtLastLoad = endlessAdapter.getItemCount();
        loadRequested = false;
    }

    private boolean isNearEnd(int lastVisiblePosition) {
        final int offlineScrollLoadElements = 10;
        // Near the end means within ten rows of the last row, footer included.
        return lastVisiblePosition + offlineScrollLoadElements >= endlessAdapter.getItemCount();
    }

    @Override
    public void onKeepOnAppendingChanged(boolean keepOnAppending) {
        // Turning appending back on forces the next near-end check to load even if the count is
        // unchanged.
        loadRequested = keepOnAppending;
    }

    @Override
    public void onNetworkStateChanged(NetworkStateReceiver.NetworkState networkState) {
        if (networkState != NetworkStateReceiver.NetworkState.NONE) {
            // Only the change from no network to some network forces a load.
            if (!networkAvailable) {
                networkAvailable = true;
                loadRequested = true;
            }
        } else {
            networkAvailable = false;
        }
    }
}
