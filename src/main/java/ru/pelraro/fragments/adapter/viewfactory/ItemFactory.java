package ru.pelraro.fragments.adapter.viewfactory;

import android.view.ViewGroup;

import ru.pelraro.fragments.adapter.mailitem.ItemDelegate;
import ru.pelraro.fragments.adapter.maillist.items.ItemView;

/**
 * Builds the row delegates of one item class, one per list view mode (plain, avatars, snippets,
 * snippets with avatars), and the views object the rows of that class are looked up into.
 */
public interface ItemFactory {

    ItemDelegate createListItem();

    ItemDelegate createAvatarsItem();

    ItemDelegate createSnippetsItem();

    ItemDelegate createSnippetsAvatarsItem();

    ItemView createViewHolder(ViewGroup parent);
}
