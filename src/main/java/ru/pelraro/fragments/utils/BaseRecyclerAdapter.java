package ru.pelraro.fragments.utils;

import android.support.v7.widget.RecyclerView;

/**
 * Recycler adapter that can report the view type of one of its own positions, so an adapter that
 * shows it among others can ask for the child's type.
 */
public abstract class BaseRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    /**
     * The adapter's own view type at the position; by default the one it reports to the list.
     */
    public int getItemViewTypeAt(int position) {
        return getItemViewType(position);
    }
}
