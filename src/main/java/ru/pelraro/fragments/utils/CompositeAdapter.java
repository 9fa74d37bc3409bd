/*
 * Joins several child adapters into one list. A global position is mapped to a child and a local
 * index by subtracting the item count of each earlier child. The view type reported to the
 * RecyclerView is the child's index, and onCreateViewHolder uses it to pick the child that builds
 * the holder.
 */
package ru.pelraro.fragments.utils;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class CompositeAdapter extends BaseRecyclerAdapter<RecyclerView.ViewHolder> {

    /**
     * List order follows the order of addition, and an adapter added twice appears twice.
     */
    private List<BaseRecyclerAdapter<RecyclerView.ViewHolder>> adapters = new ArrayList<>();

    public void addAdapter(BaseRecyclerAdapter<RecyclerView.ViewHolder> adapter) {
        adapters.add(adapter);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each child is asked for view type 0, so through this path a child produces only one kind
        // of holder.
        return adapters.get(viewType).onCreateViewHolder(parent, 0);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Example: with children of 2 and 3 items, position 3 skips the first child (3 − 2 = 1)
        // and binds index 1 of the second child.
        int index = position;
        for(RecyclerView.Adapter adapter : adapters) {
            if (index < adapter.getItemCount()) {
                adapter.onBindViewHolder(holder, index);
                return;
            } else {
                index -= adapter.getItemCount();
            }
        }
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for(RecyclerView.Adapter adapter : adapters) {
            count += adapter.getItemCount();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int index = position;
        for(int i = 0; i < adapters.size(); i++) {
            RecyclerView.Adapter adapter = adapters.get(i);
            if (index < adapter.getItemCount()) {
                return i;
            } else {
                index -= adapter.getItemCount();
            }
        }
        // This is reached only for a position at or beyond the total item count.
        throw new RuntimeException("Should not reach here");
    }

    @Override
    public int getItemViewTypeAt(int position) {
        int index = position;
        for(int i = 0; i < adapters.size(); i++) {
            BaseRecyclerAdapter<RecyclerView.ViewHolder> adapter = adapters.get(i);
            if (index < adapter.getItemCount()) {
                // Unlike getItemViewType, this returns the child's own type for the local index.
                return adapter.getItemViewTypeAt(index);
            } else {
                index -= adapter.getItemCount();
            }
        }
        throw new RuntimeException("Should not reach here");
    }
}
