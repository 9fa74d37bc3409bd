/*
 * Builds the four mail-list item delegates (avatars, plain list, snippets with avatars, snippets)
 * from one set of shared dependencies, and supplies a plain ItemView for each row. The constructor
 * captures the context, adapter config, click and long-click listeners and the two holder
 * callbacks once. Every create call then hands those same instances to a new binder, so all
 * delegates report clicks to the same listeners.
 */
package ru.pelraro.fragments.adapter.viewfactory;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import ru.pelraro.fragments.adapter.HolderCallback;
import ru.pelraro.fragments.adapter.maillist.AdapterConfig;
import ru.pelraro.fragments.adapter.maillist.MailItemHolder;
import ru.pelraro.fragments.adapter.mailitem.AvatarsBinder;
import ru.pelraro.fragments.adapter.mailitem.ItemDelegate;
import ru.pelraro.fragments.adapter.mailitem.MailListItemBinder;
import ru.pelraro.fragments.adapter.mailitem.SnippetAvatarBinder;
import ru.pelraro.fragments.adapter.mailitem.SnippetBinder;
import ru.pelraro.fragments.adapter.maillist.items.ItemView;

public class ClickableViewFactory implements ItemFactory {

    private final Context context;

    private final AdapterConfig adapterConfig;

    private final View.OnClickListener clickListener;

    private final View.OnLongClickListener longClickListener;

    /**
     * Passed unchanged, together with secondaryBinder, to every binder this factory creates.
     */
    private final HolderCallback<MailItemHolder> primaryBinder;

    private final HolderCallback<MailItemHolder> secondaryBinder;

    public ClickableViewFactory(Context context, AdapterConfig adapterConfig, View.OnClickListener clickListener,
                                View.OnLongClickListener longClickListener,
                                HolderCallback<MailItemHolder> primaryBinder,
                                HolderCallback<MailItemHolder> secondaryBinder) {
        this.context = context;
        this.adapterConfig = adapterConfig;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        this.primaryBinder = primaryBinder;
        this.secondaryBinder = secondaryBinder;
    }

    @Override
    public ItemDelegate createAvatarsItem() {
        // A fresh binder is built on each call, so a caller that wants one delegate per type must
        // keep the result; the diamond lets the binder's type arguments be inferred from the
        // return type.
        return new AvatarsBinder<>(context, adapterConfig, clickListener, longClickListener, primaryBinder, secondaryBinder);
    }

    @Override
    public ItemDelegate createListItem() {
        return new MailListItemBinder<>(context, adapterConfig, clickListener, longClickListener, primaryBinder, secondaryBinder);
    }

    @Override
    public ItemDelegate createSnippetsAvatarsItem() {
        return new SnippetAvatarBinder<>(context, adapterConfig, clickListener, longClickListener, primaryBinder, secondaryBinder);
    }

    @Override
    public ItemDelegate createSnippetsItem() {
        return new SnippetBinder<>(context, adapterConfig, clickListener, longClickListener, primaryBinder, secondaryBinder);
    }

    @Override
    public ItemView createViewHolder(ViewGroup parent) {
        // Wraps the parent in a base ItemView; MailMessageViewFactory instead returns
        // MailMessageItemView, whose folder and sender fields its binders fill.
        return new ItemView(parent);
    }
}
