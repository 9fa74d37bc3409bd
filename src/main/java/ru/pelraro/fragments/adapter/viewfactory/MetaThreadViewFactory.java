/*
 * Produces delegates for meta-thread rows: each of the four create methods returns an anonymous
 * MetaThreadBinder that pairs one holder class with one layout resource. Each binder's
 * createViewHolder forwards to its own createMetaThreadHolder. That method builds the holder with
 * the binder's context plus the selection listener and thread actions given to this factory, and
 * these same two instances go to every holder of every variant. The two avatar variants use avatar
 * holders and the other two use checkbox holders, each with its own layout.
 */
package ru.pelraro.fragments.adapter.viewfactory;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.ViewGroup;

import com.my.mail.R;

import ru.pelraro.mailbox.content.folders.BaseMessagesController.MetaThreadActions;
import ru.pelraro.fragments.adapter.metathreads.MetaThreadSelectionListener;
import ru.pelraro.fragments.adapter.metathreads.holders.AvatarMetaThreadHolder;
import ru.pelraro.fragments.adapter.metathreads.holders.AvatarSendersMetaThreadHolder;
import ru.pelraro.fragments.adapter.metathreads.holders.BaseMetaThreadHolder;
import ru.pelraro.fragments.adapter.metathreads.holders.CheckBoxMetaThreadHolder;
import ru.pelraro.fragments.adapter.metathreads.holders.CheckBoxSendersMetaThreadHolder;
import ru.pelraro.fragments.adapter.maillist.AdapterConfig;
import ru.pelraro.fragments.adapter.mailitem.ItemDelegate;
import ru.pelraro.fragments.adapter.mailitem.MetaThreadBinder;
import ru.pelraro.fragments.adapter.maillist.items.ItemView;
import ru.pelraro.mailbox.content.MailListItem;

public class MetaThreadViewFactory implements ItemFactory {

    private final MetaThreadActions threadHelper;

    private final MetaThreadSelectionListener threadSettings;

    private final Context context;

    /**
     * Typed to MailListItem<?> rows and handed to every MetaThreadBinder unchanged.
     */
    private final AdapterConfig<MailListItem<?>> dataSource;

    public MetaThreadViewFactory(@NonNull Context context, @NonNull AdapterConfig<MailListItem<?>> dataSource, @NonNull MetaThreadActions threadHelper, @NonNull MetaThreadSelectionListener threadSettings) {
        this.context = context;
        this.dataSource = dataSource;
        this.threadSettings = threadSettings;
        this.threadHelper = threadHelper;
    }

    @Override
    public ItemDelegate createAvatarsItem() {
        return new MetaThreadBinder(context, dataSource) {
            @Override
            public Object createViewHolder(ViewGroup parent, Object adapterConfig) {
                // Because of this forwarding, the holder the adapter receives is whatever
                // createMetaThreadHolder below returns, so changing the holder type needs only
                // that override.
                return createMetaThreadHolder(parent, adapterConfig);
            }

            @Override
            public BaseMetaThreadHolder createMetaThreadHolder(ViewGroup root, Object adapterConfig) {
                // Avatar rows without snippets get the Senders avatar holder; each holder receives
                // the same threadSettings and threadHelper instances.
                return new AvatarSendersMetaThreadHolder(root, getContext(), threadSettings, threadHelper);
            }

            @Override
            public int getLayoutId() {
                return R.layout.no_snippet_meta_thread_layout;
            }
        };
    }

    @Override
    public ItemDelegate createListItem() {
        return new MetaThreadBinder(context, dataSource) {
            @Override
            public Object createViewHolder(ViewGroup parent, Object adapterConfig) {
                return createMetaThreadHolder(parent, adapterConfig);
            }

            @Override
            public BaseMetaThreadHolder createMetaThreadHolder(ViewGroup root, Object adapterConfig) {
                // Rows without avatars or snippets get the Senders checkbox holder.
                return new CheckBoxSendersMetaThreadHolder(root, getContext(), threadSettings, threadHelper);
            }

            @Override
            public int getLayoutId() {
                return R.layout.no_avatar_no_snippet_meta_thread_layout;
            }
        };
    }

    @Override
    public ItemDelegate createSnippetsAvatarsItem() {
        return new MetaThreadBinder(context, dataSource) {
            @Override
            public Object createViewHolder(ViewGroup parent, Object adapterConfig) {
                return createMetaThreadHolder(parent, adapterConfig);
            }

            @Override
            public BaseMetaThreadHolder createMetaThreadHolder(ViewGroup root, Object adapterConfig) {
                // The full layout is paired with AvatarMetaThreadHolder, the avatar holder without
                // the Senders variant.
                return new AvatarMetaThreadHolder(root, getContext(), threadSettings, threadHelper);
            }

            @Override
            public int getLayoutId() {
                return R.layout.full_meta_thread_layout;
            }
        };
    }

    @Override
    public ItemDelegate createSnippetsItem() {
        return new MetaThreadBinder(context, dataSource) {
            @Override
            public Object createViewHolder(ViewGroup parent, Object adapterConfig) {
                return createMetaThreadHolder(parent, adapterConfig);
            }

            @Override
            public BaseMetaThreadHolder createMetaThreadHolder(ViewGroup root, Object adapterConfig) {
                return new CheckBoxMetaThreadHolder(root, getContext(), threadSettings, threadHelper);
            }

            @Override
            public int getLayoutId() {
                // Each holder class is tied to exactly one layout id in this factory, so any
                // change to one side of a variant's pairing should be matched on the other.
                return R.layout.no_avatar_meta_thread_layout;
            }
        };
    }

    @Override
    public ItemView createViewHolder(ViewGroup parent) {
        // Returns null; rows from this factory are built through each binder's createViewHolder
        // instead.
        return null;
    }
}
