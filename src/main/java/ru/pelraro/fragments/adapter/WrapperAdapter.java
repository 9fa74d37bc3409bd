/*
 * Base for adapters that decorate another RecyclerView adapter. Every holder, binding, id,
 * view-type and attach call is delegated to the wrapped adapter. An observer registered on it in
 * the constructor re-issues each of its change notifications from the wrapper, so a RecyclerView
 * bound to the wrapper sees the wrapped items. Positions are passed through unchanged in both
 * directions, so a subclass that adds rows has to map positions itself in whatever it overrides.
 */
package ru.pelraro.fragments.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * Shows the items of another adapter: every call is passed to the wrapped adapter and its change
 * notifications are passed on, so subclasses only override what they add around the items.
 */
public abstract class WrapperAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    /**
     * Typed with the wrapper's own VH through an unchecked cast, so nothing checks that the
     * wrapped adapter's holders really are VH.
     */
    private final RecyclerView.Adapter<VH> mWrappedAdapter;

    @SuppressWarnings("unchecked")
    public WrapperAdapter(RecyclerView.Adapter<? extends RecyclerView.ViewHolder> wrappedAdapter) {
        mWrappedAdapter = (RecyclerView.Adapter<VH>) wrappedAdapter;
        // The observer is attached at construction, so changes in the wrapped adapter reach the
        // wrapper from the start, even before any RecyclerView is attached.
        mWrappedAdapter.registerAdapterDataObserver(new ForwardingObserver());
    }

    public RecyclerView.Adapter<VH> getWrappedAdapter() {
        return mWrappedAdapter;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        return mWrappedAdapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        mWrappedAdapter.onBindViewHolder(holder, position);
    }

    @Override
    public int getItemCount() {
        return mWrappedAdapter.getItemCount();
    }

    @Override
    public long getItemId(int position) {
        return mWrappedAdapter.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        return mWrappedAdapter.getItemViewType(position);
    }

    @Override
    public void onViewAttachedToWindow(VH holder) {
        mWrappedAdapter.onViewAttachedToWindow(holder);
    }

    @Override
    public void onViewDetachedFromWindow(VH holder) {
        mWrappedAdapter.onViewDetachedFromWindow(holder);
    }

    @Override
    public void onViewRecycled(VH holder) {
        mWrappedAdapter.onViewRecycled(holder);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        mWrappedAdapter.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        mWrappedAdapter.onDetachedFromRecyclerView(recyclerView);
    }

    /**
     * Positions are the same in both adapters, so ranges pass through unchanged.
     */
    private class ForwardingObserver extends RecyclerView.AdapterDataObserver {
        /**
         * A full refresh of the wrapped adapter becomes a full refresh of the wrapper.
         */
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            notifyItemRangeChanged(positionStart, itemCount);
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            // The payload form is forwarded separately so a partial rebind hint is not lost on the
            // way.
            notifyItemRangeChanged(positionStart, itemCount, payload);
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            notifyItemRangeInserted(positionStart, itemCount);
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            notifyItemRangeRemoved(positionStart, itemCount);
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            // A move is reported one item at a time; a whole range is refreshed instead.
            if (itemCount == 1) {
                notifyItemMoved(fromPosition, toPosition);
            } else {
                // Example: 3 items moved from position 0 to 5 make every row rebind, while a
                // single item moved from 0 to 5 is forwarded as notifyItemMoved(0, 5).
                notifyDataSetChanged();
            }
        }
    }
}
