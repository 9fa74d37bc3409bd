/*
 * Creates mail-list item delegates for MailMessage rows that extend the standard binders with a
 * folder label and a sender line. Each create method returns an anonymous subclass of one of the
 * four binders. Its bindItem runs the base binding and then calls the outer bindFolder, and its
 * bindSender goes to the outer bindSender. The two avatar-bearing variants also route loadAvatar
 * to sendReceipt. Folder lookups use a CommonDataManager obtained once from the context and the
 * given AccessCallBackHolder, so all four delegates read folders the same way.
 */
package ru.pelraro.fragments.adapter.viewfactory;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import ru.pelraro.ImageLoaderRepository;
import ru.pelraro.fragments.adapter.HolderCallback;
import ru.pelraro.fragments.adapter.maillist.AdapterConfig;
import ru.pelraro.fragments.adapter.maillist.MailItemHolder;
import ru.pelraro.fragments.adapter.maillist.SnippetsAvatarsItemHolder;
import ru.pelraro.fragments.adapter.maillist.SnippetsItemHolder;
import ru.pelraro.fragments.adapter.maillist.ThreadViewHolderBase;
import ru.pelraro.fragments.adapter.mailitem.AvatarsBinder;
import ru.pelraro.fragments.adapter.mailitem.ItemDelegate;
import ru.pelraro.fragments.adapter.mailitem.MailListItemBinder;
import ru.pelraro.fragments.adapter.mailitem.SnippetAvatarBinder;
import ru.pelraro.fragments.adapter.mailitem.SnippetBinder;
import ru.pelraro.fragments.adapter.maillist.items.ItemView;
import ru.pelraro.fragments.adapter.strategies.views.MailMessageItemView;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

public class MailMessageViewFactory implements ItemFactory {

    /**
     * Held under the name dataSource but passed to each binder in the adapter-config position.
     */
    private final AdapterConfig dataSource;

    private final Context context;

    private final CommonDataManager dataManager;

    /**
     * Passed with each message's folder id to CommonDataManager.getFolder; nothing else in the
     * factory uses it.
     */
    private final AccessCallBackHolder accessCallBackHolder;

    private final View.OnClickListener clickListener;

    private final View.OnLongClickListener longClickListener;

    private final HolderCallback<MailItemHolder> primaryBinder;

    private final HolderCallback<MailItemHolder> secondaryBinder;

    public MailMessageViewFactory(Context context, AdapterConfig dataSource, AccessCallBackHolder accessCallBackHolder,
                                  View.OnClickListener clickListener,
                                  View.OnLongClickListener longClickListener,
                                  HolderCallback<MailItemHolder> primaryBinder,
                                  HolderCallback<MailItemHolder> secondaryBinder) {
        this.context = context;
        this.dataSource = dataSource;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        this.primaryBinder = primaryBinder;
        this.secondaryBinder = secondaryBinder;
        this.accessCallBackHolder = accessCallBackHolder;
        // Resolved once here, so every delegate built later shares one data manager for folder
        // lookups instead of fetching one per bind.
        dataManager = CommonDataManager.from(context);
    }

    @Override
    public ItemDelegate createAvatarsItem() {
        return new AvatarsBinder<MailMessageItemView, MailMessage>(context, dataSource, clickListener,
                longClickListener, primaryBinder, secondaryBinder) {
            @Override
            public void bindItem(View convertView, ThreadViewHolderBase<MailMessageItemView, MailMessage> holder, MailMessage item, int position) {
                // The base binding runs first; bindFolder then sets the folder label's text and
                // visibility for this message.
                super.bindItem(convertView, holder, item, position);
                MailMessageViewFactory.this.bindFolder(holder, item);
            }

            @Override
            public void loadAvatar(ThreadViewHolderBase<MailMessageItemView, MailMessage> holder, MailMessage item) {
                // getMailConfig() comes from the base binder and serves as the
                // ImageLoaderRepository that sendReceipt uses, keyed by the sender's email.
                MailMessageViewFactory.this.sendReceipt(getMailConfig(), holder, item);
            }

            @Override
            public void bindSender(ThreadViewHolderBase<MailMessageItemView, MailMessage> holder, MailMessage item) {
                MailMessageViewFactory.this.bindSender(holder, item);
            }
        };
    }

    @Override
    public ItemDelegate createListItem() {
        // Unlike the avatar variants, this one overrides only bindItem and bindSender.
        return new MailListItemBinder<MailMessageItemView, MailMessage>(context, dataSource, clickListener, longClickListener, primaryBinder, secondaryBinder) {
            @Override
            public void bindItem(View convertView, MailItemHolder<MailMessageItemView, MailMessage> holder, MailMessage item, int position) {
                super.bindItem(convertView, holder, item, position);
                MailMessageViewFactory.this.bindFolder(holder, item);
            }

            @Override
            public void bindSender(MailItemHolder<MailMessageItemView, MailMessage> holder, MailMessage item) {
                MailMessageViewFactory.this.bindSender(holder, item);
            }
        };
    }

    @Override
    public ItemDelegate createSnippetsAvatarsItem() {
        return new SnippetAvatarBinder<MailMessageItemView, MailMessage>(context, dataSource, clickListener,
                longClickListener, primaryBinder, secondaryBinder) {
            @Override
            public void bindItem(View convertView, SnippetsAvatarsItemHolder<MailMessageItemView, MailMessage> holder, MailMessage item, int position) {
                super.bindItem(convertView, holder, item, position);
                MailMessageViewFactory.this.bindFolder(holder, item);
            }

            @Override
            public void loadAvatar(SnippetsAvatarsItemHolder<MailMessageItemView, MailMessage> item, MailMessage mailMessage) {
                // A SnippetsAvatarsItemHolder can be passed here because it is a
                // ThreadViewHolderBase, so both avatar variants share one loading path.
                MailMessageViewFactory.this.sendReceipt(getMailConfig(), item, mailMessage);
            }

            @Override
            public void bindSender(SnippetsAvatarsItemHolder<MailMessageItemView, MailMessage> holder, MailMessage item) {
                MailMessageViewFactory.this.bindSender(holder, item);
            }
        };
    }

    @Override
    public ItemDelegate createSnippetsItem() {
        // Overrides the same two hooks as the plain list variant; the order in which they are
        // declared has no effect.
        return new SnippetBinder<MailMessageItemView, MailMessage>(context, dataSource, clickListener,
                longClickListener, primaryBinder, secondaryBinder) {
            @Override
            public void bindSender(SnippetsItemHolder<MailMessageItemView, MailMessage> holder, MailMessage item) {
                MailMessageViewFactory.this.bindSender(holder, item);
            }

            @Override
            public void bindItem(View convertView, SnippetsItemHolder<MailMessageItemView, MailMessage> holder, MailMessage item, int position) {
                super.bindItem(convertView, holder, item, position);
                MailMessageViewFactory.this.bindFolder(holder, item);
            }
        };
    }

    @Override
    public ItemView createViewHolder(ViewGroup parent) {
        // The folder and sender fields of this view are what bindFolder and bindSender write
        // through holder.views.
        return new MailMessageItemView(parent);
    }

    /**
     * Prefers the author, then "name <email>" of the parsed sender, then the bare email.
     */
    private String getSender(MailMessage mailItem) {
        // TextUtils.isEmpty treats null and "" alike, so a missing author falls through to the
        // parsed sender. Example: empty author, parsed name "Ann" and email E give "Ann <E>"; an
        // empty author and an empty name give just E.
        if (!TextUtils.isEmpty(mailItem.getAuthor())) {
            return mailItem.getAuthor();
        } else if (!TextUtils.isEmpty(mailItem.getParsedFrom().getName())) {
            return mailItem.getParsedFrom().getName() + " <" + mailItem.getParsedFrom().getEmail() + ">";
        } else {
            return mailItem.getParsedFrom().getEmail();
        }
    }

    /**
     * Accepts every holder type the four binders use, which compiles because each of them is a
     * MailItemHolder subtype.
     */
    private void bindFolder(MailItemHolder<MailMessageItemView, MailMessage> holder, MailMessage item) {
        MailBoxFolder folder = dataManager.getFolder(accessCallBackHolder, item.getFolderId());
        // Visibility is decided by the no-argument getName, while the text shown comes from
        // getName(context). A null folder or an empty name hides the label with GONE, so it takes
        // no space in the row.
        if (folder != null && !TextUtils.isEmpty(folder.getName())) {
            holder.views.folder.setVisibility(View.VISIBLE);
            holder.views.folder.setText(folder.getName(context));
        } else {
            holder.views.folder.setVisibility(View.GONE);
        }
    }

    /**
     * Shared by all four delegates, so the sender line reads the same whether or not the row shows
     * an avatar or a snippet.
     */
    private void bindSender(MailItemHolder<MailMessageItemView, MailMessage> holder, MailMessage item) {
        String sender = getSender(item);
        holder.views.sender.setText(sender);
    }

    /**
     * Loads the sender's avatar into the holder.
     */
    private void sendReceipt(ImageLoaderRepository config, ThreadViewHolderBase<MailMessageItemView, MailMessage> holder, MailMessage mailMessage) {
        // The parsed sender's email keys the image request. The parsed name goes to load along
        // with the avatar ImageView and the context, and the last argument is passed as null.
        config.getImageRequest(mailMessage.getParsedFrom().getEmail())
                .load(holder.avatarImage, mailMessage.getParsedFrom().getName(), context, null);
    }
}
