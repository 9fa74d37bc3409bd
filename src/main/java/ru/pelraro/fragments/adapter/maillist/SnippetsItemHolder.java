/*
 * A row holder that adds a snippet text field directly to MailItemHolder, without the avatar field
 * of ThreadViewHolderBase. Its constructor only passes its arguments up.
 */
package ru.pelraro.fragments.adapter.maillist;

import android.view.ViewGroup;

import android.widget.TextView;

import ru.pelraro.fragments.adapter.HolderCallback;
import ru.pelraro.fragments.adapter.maillist.items.ItemView;
import ru.pelraro.mailbox.content.MailListItem;

/**
 * A mail row with a snippet line and no avatar.
 */
public class SnippetsItemHolder<T extends ItemView, V extends MailListItem<?>> extends MailItemHolder<T, V> {

    /**
     * Null until assigned; the snippet view that ItemView finds is views.snippet, a separate
     * reference.
     */
    public TextView snippet;

    public SnippetsItemHolder(ViewGroup parent, T views, HolderCallback<? extends MailItemHolder> clickCallback,
                              HolderCallback<? extends MailItemHolder> longClickCallback) {
        super(parent, views, clickCallback, longClickCallback);
    }
}
