package ru.pelraro.fragments.adapter.mailitem;

import android.view.View;
import android.view.ViewGroup;

/**
 * Builds and binds one kind of mail row: its layout, its holder around the row's views, and how an
 * item (or an item the user may not open) is shown in it.
 *
 * @param <H> the holder
 * @param <T> the row's views
 * @param <V> the item
 */
public abstract class ItemDelegate<H, T, V> {

    public abstract int getLayoutId();

    /**
     * The holder of a new row; a binder may narrow the type to its holder.
     */
    public abstract Object createViewHolder(ViewGroup parent, T itemView);

    public abstract void bindItem(View view, H holder, V item, int position);

    /**
     * Shows an item whose folder is closed to the user.
     */
    public abstract void bindAccessDenied(View view, H holder, V item, int position);

    public void setClickHandlers(H holder, View itemView) {
    }

    public void onRecycled(H holder) {
    }

    public void onHolderCreated(H holder, View itemView) {
        setClickHandlers(holder, itemView);
    }

    public void bindView(View view, H holder, V item, int position) {
        bindItem(view, holder, item, position);
    }

    public void bindAlternateView(View view, H holder, V item, int position) {
        bindProtectedView(view, holder, item, position);
    }

    /**
     * Shows an item of a folder closed to the user; a factory may add to the base binding here.
     */
    public void bindProtectedView(View view, H holder, V item, int position) {
        bindAccessDenied(view, holder, item, position);
    }

    public void recycle(H holder) {
        onRecycled(holder);
    }
}
