package ru.pelraro.fragments.adapter.items.views;

import android.view.ViewGroup;

import ru.pelraro.fragments.adapter.maillist.items.ItemView;

/**
 * The views of a whole-thread row; the message counter is among the views {@link ItemView} looks up.
 */
public class ThreadViewHolder extends ItemView {

    public ThreadViewHolder(ViewGroup parent) {
        super(parent);
    }
}
