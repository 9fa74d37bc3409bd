package ru.pelraro.fragments.adapter.holder.view;

import android.view.ViewGroup;

import ru.pelraro.fragments.adapter.maillist.items.ItemView;

/**
 * The views of a message row inside a thread.
 */
public class MessageViewHolder extends ItemView {

    public MessageViewHolder(ViewGroup parent) {
        super(parent);
    }
}
