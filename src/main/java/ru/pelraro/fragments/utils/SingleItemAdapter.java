/*
 * Adapter for exactly one static row whose view a subclass builds. Binding does nothing, so the
 * content must be set when the view is created.
 */
package ru.pelraro.fragments.utils;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public abstract class SingleItemAdapter extends BaseRecyclerAdapter<RecyclerView.ViewHolder> {

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored, which fits CompositeAdapter asking every child for type 0.
        return new SingleItemViewHolder(createItemView(parent));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    }

    protected abstract View createItemView(ViewGroup parent);

    @Override
    public int getItemCount() {
        return 1;
    }

    public class SingleItemViewHolder extends RecyclerView.ViewHolder {

        public SingleItemViewHolder(View itemView) {
            super(itemView);
        }
    }
}
