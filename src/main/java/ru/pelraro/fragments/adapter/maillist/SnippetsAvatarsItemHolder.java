/*
 * A row holder that adds a snippet text field to ThreadViewHolderBase, which already carries the
 * avatar field. The constructor only passes its arguments up, so the added field starts out null.
 */
package ru.pelraro.fragments.adapter.maillist;

import android.view.ViewGroup;
import android.widget.TextView;

import ru.pelraro.fragments.adapter.HolderCallback;
import ru.pelraro.fragments.adapter.maillist.items.ItemView;
import ru.pelraro.mailbox.content.MailListItem;

/**
 * A mail row with both an avatar and a snippet line.
 */
public class SnippetsAvatarsItemHolder<T extends ItemView, V extends MailListItem<?>> extends ThreadViewHolderBase<T, V> {

    /**
     * Not looked up by this constructor, unlike views.snippet, which ItemView finds; it stays null
     * until assigned.
     */
    public TextView snippet;

    public SnippetsAvatarsItemHolder(ViewGroup parent, T views, HolderCallback<? extends MailItemHolder> clickCallback,
                                     HolderCallback<? extends MailItemHolder> longClickCallback) {
        super(parent, views, clickCallback, longClickCallback);
    }
}
