/*
 * Builds the row binders that show individual mail messages inside a thread, in four layouts:
 * plain, avatars, snippets, and snippets with avatars. It also builds the MessageViewHolder those
 * rows use. Each binder takes sender data from the message's parsed From field and leaves the
 * subject unbound. After the superclass binding has run, the binder rewrites the snippet and
 * folder label through private helpers on this factory. Protected rows get a fixed notice in the
 * snippet slot and never a folder label. All binders share the listeners, loaders and config given
 * to the constructor.
 */
package ru.pelraro.fragments.adapter.viewfactory;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.my.mail.R;

import java.util.List;

import ru.pelraro.fragments.adapter.HolderCallback;
import ru.pelraro.fragments.adapter.maillist.AdapterConfig;
import ru.pelraro.fragments.adapter.maillist.ThreadViewHolderBase;
import ru.pelraro.fragments.adapter.maillist.MailItemHolder;
import ru.pelraro.fragments.adapter.maillist.SnippetsAvatarsItemHolder;
import ru.pelraro.fragments.adapter.maillist.SnippetsItemHolder;
import ru.pelraro.fragments.adapter.mailitem.AvatarsBinder;
import ru.pelraro.fragments.adapter.mailitem.ItemDelegate;
import ru.pelraro.fragments.adapter.mailitem.MailListItemBinder;
import ru.pelraro.fragments.adapter.mailitem.SnippetAvatarBinder;
import ru.pelraro.fragments.adapter.mailitem.SnippetBinder;
import ru.pelraro.fragments.adapter.maillist.items.ItemView;
import ru.pelraro.fragments.adapter.holder.view.MessageViewHolder;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * Implements ItemFactory for single messages; the thread-level counterpart is
 * ThreadRepresentationItemFactory, which binds MailThreadRepresentation rows instead.
 */
public class ThreadItemFactory implements ItemFactory {

    /**
     * These fields are handed unchanged to every binder created below; context is also used by the
     * helpers to resolve strings and folder names.
     */
    private final Context context;
    private final AdapterConfig adapterConfig;
    private final View.OnClickListener onClickListener;
    private final View.OnLongClickListener onLongClickListener;
    private final HolderCallback<MailItemHolder> avatarLoader;
    private final HolderCallback<MailItemHolder> snippetLoader;
    /**
     * Used only as the first argument of commonDataManager.getFolder when looking up a message's
     * folder for the folder label.
     */
    private final AccessCallBackHolder accessCallbacks;
    private final CommonDataManager commonDataManager;

    public ThreadItemFactory(Context context, AdapterConfig adapterConfig, AccessCallBackHolder accessCallbacks,
                             View.OnClickListener onClickListener, View.OnLongClickListener onLongClickListener,
                             HolderCallback<MailItemHolder> avatarLoader, HolderCallback<MailItemHolder> snippetLoader) {
        this.context = context;
        this.adapterConfig = adapterConfig;
        this.onClickListener = onClickListener;
        this.onLongClickListener = onLongClickListener;
        this.avatarLoader = avatarLoader;
        this.snippetLoader = snippetLoader;
        this.accessCallbacks = accessCallbacks;
        // Resolved once here from the context, so every folder lookup and current-folder check
        // made by the binders goes through this single instance.
        commonDataManager = CommonDataManager.from(context);
    }

    @Override
    public ItemDelegate createListItem() {
        // Plain layout variant, where the binder itself fills in the snippet and folder label
        // through showSnippet and showFolderName after the base binding.
        return new MailListItemBinder<MessageViewHolder, MailMessage>(context, adapterConfig, onClickListener, onLongClickListener, avatarLoader, snippetLoader) {
            @Override
            protected List<String> getEmails(MailMessage mailMessage) {
                // Each of the four sender getters in every binder here reads getParsedFrom(), so
                // message rows show who sent that message.
                return mailMessage.getParsedFrom().getEmails();
            }

            @Override
            protected String getDisplayName(MailMessage mailMessage) {
                // getAddrsConcise needs a Context, which comes from the binder's own getContext()
                // rather than the factory field.
                return mailMessage.getParsedFrom().getAddrsConcise(getContext());
            }

            @Override
            protected String getEmail(MailMessage mailMessage) {
                return mailMessage.getParsedFrom().getEmail();
            }

            @Override
            protected String getName(MailMessage mailMessage) {
                return mailMessage.getParsedFrom().getName();
            }

            @Override
            public int getLayoutId() {
                return R.layout.thread_mail_list_item;
            }

            // Empty, so no subject is written for message rows built by this factory.
            @Override
            public void bindSubject(MailItemHolder<MessageViewHolder, MailMessage> holder, MailMessage item) {
            }

            @Override
            public void bindProtectedView(View view, MailItemHolder<MessageViewHolder, MailMessage> holder, MailMessage item, int position) {
                // Protected path: the base binding runs first, then the snippet slot is
                // overwritten with the protected-folder notice and the folder label is hidden, so
                // no folder name shows for such a row.
                super.bindProtectedView(view, holder, item, position);
                showProtectedFolderText(holder);
                hideFolderName(holder);
            }

            @Override
            public void bindView(View container, MailItemHolder<MessageViewHolder, MailMessage> holder, MailMessage item, int position) {
                // Normal path: after the base binding, the snippet text comes straight from
                // item.getSnippet() and the folder label is decided by showFolderName.
                super.bindView(container, holder, item, position);
                showSnippet(holder, item);
                showFolderName(holder, item);
            }
        };
    }

    @Override
    public ItemDelegate createAvatarsItem() {
        // Same hooks as the plain variant, but the holder type is ThreadViewHolderBase; passing it
        // to the MailItemHolder helpers compiles only because it is a subtype of MailItemHolder.
        return new AvatarsBinder<MessageViewHolder, MailMessage>(context, adapterConfig, onClickListener, onLongClickListener, avatarLoader, snippetLoader) {
            @Override
            public void bindSubject(MailItemHolder<MessageViewHolder, MailMessage> holder, MailMessage item) {/*Nothing*/}

            @Override
            protected List<String> getEmails(MailMessage mailMessage) {
                return mailMessage.getParsedFrom().getEmails();
            }

            @Override
            protected String getDisplayName(MailMessage mailMessage) {
                return mailMessage.getParsedFrom().getAddrsConcise(getContext());
            }

            @Override
            protected String getEmail(MailMessage mailMessage) {
                return mailMessage.getParsedFrom().getEmail();
            }

            @Override
            protected String getName(MailMessage mailMessage) {
                return mailMessage.getParsedFrom().getName();
            }

            @Override
            public int getLayoutId() {
                return R.layout.thread_mail_list_item_avatars;
            }

            @Override
            public void bindProtectedView(View view, ThreadViewHolderBase<MessageViewHolder, MailMessage> holder, MailMessage item, int position) {
                super.bindProtectedView(view, holder, item, position);
                showProtectedFolderText(holder);
                hideFolderName(holder);
            }

            @Override
            public void bindView(View container, ThreadViewHolderBase<MessageViewHolder, MailMessage> holder, MailMessage item, int position) {
                super.bindView(container, holder, item, position);
                showSnippet(holder, item);
                showFolderName(holder, item);
            }
        };
    }

    @Override
    public ItemDelegate createSnippetsItem() {
        // In the snippet variants bindView does not call showSnippet, so the snippet text is left
        // to the superclass binding, while the folder label is still set here.
        return new SnippetBinder<MessageViewHolder, MailMessage>(context, adapterConfig, onClickListener, onLongClickListener, avatarLoader, snippetLoader) {
            @Override
            protected List<String> getEmails(MailMessage mailItem) {
                return mailItem.getParsedFrom().getEmails();
            }

            @Override
            protected String getDisplayName(MailMessage mailMessage) {
                return mailMessage.getParsedFrom().getAddrsConcise(getContext());
            }

            @Override
            protected String getEmail(MailMessage item) {
                return item.getParsedFrom().getEmail();
            }

            @Override
            protected String getName(MailMessage item) {
                return item.getParsedFrom().getName();
            }

            @Override
            public int getLayoutId() {
                return R.layout.thread_mail_list_item_snippets;
            }

            // Even in a snippet layout, a protected message shows the fixed notice instead of its
            // snippet.
            @Override
            public void bindProtectedView(View view, SnippetsItemHolder<MessageViewHolder, MailMessage> holder, MailMessage item, int position) {
                super.bindProtectedView(view, holder, item, position);
                showProtectedFolderText(holder);
                hideFolderName(holder);
            }

            @Override
            public void bindView(View container, SnippetsItemHolder<MessageViewHolder, MailMessage> holder, MailMessage item, int position) {
                super.bindView(container, holder, item, position);
                showFolderName(holder, item);
            }

            @Override
            public void bindSubject(MailItemHolder<MessageViewHolder, MailMessage> holder, MailMessage item) {
            }
        };
    }

    @Override
    public ItemDelegate createSnippetsAvatarsItem() {
        // Combines the avatar and snippet layouts; as with SnippetBinder, only the folder label is
        // added on top of the base binding.
        return new SnippetAvatarBinder<MessageViewHolder, MailMessage>(context, adapterConfig, onClickListener, onLongClickListener, avatarLoader, snippetLoader) {
            @Override
            protected List<String> getEmails(MailMessage mailItem) {
                return mailItem.getParsedFrom().getEmails();
            }

            @Override
            protected String getDisplayName(MailMessage mailMessage) {
                return mailMessage.getParsedFrom().getAddrsConcise(getContext());
            }

            @Override
            protected String getEmail(MailMessage item) {
                return item.getParsedFrom().getEmail();
            }

            @Override
            protected String getName(MailMessage item) {
                return item.getParsedFrom().getName();
            }

            @Override
            public int getLayoutId() {
                return R.layout.thread_mail_list_item_snippets_avatars;
            }

            @Override
            public void bindProtectedView(View view, SnippetsAvatarsItemHolder<MessageViewHolder, MailMessage> holder, MailMessage item, int position) {
                super.bindProtectedView(view, holder, item, position);
                showProtectedFolderText(holder);
                hideFolderName(holder);
            }

            @Override
            public void bindView(View container, SnippetsAvatarsItemHolder<MessageViewHolder, MailMessage> holder, MailMessage item, int position) {
                super.bindView(container, holder, item, position);
                showFolderName(holder, item);
            }

            @Override
            public void bindSubject(MailItemHolder<MessageViewHolder, MailMessage> holder, MailMessage item) {
            }
        };
    }

    @Override
    public ItemView createViewHolder(ViewGroup parent) {
        // A new MessageViewHolder is created for each call; the binders above then fill its views
        // field (snippet, folder).
        return new MessageViewHolder(parent);
    }

    /**
     * Uses GONE, not INVISIBLE, so the hidden label takes no layout space; hiding it explicitly
     * also clears a label left by an earlier bind of the same holder.
     */
    private void hideFolderName(MailItemHolder<MessageViewHolder, MailMessage> holder) {
        holder.views.folder.setVisibility(View.GONE);
    }

    /**
     * Replaces any snippet text with a localized notice resolved from the factory's context.
     */
    private void showProtectedFolderText(MailItemHolder<MessageViewHolder, MailMessage> holder) {
        holder.views.snippet.setText(context.getString(R.string.message_in_protected_folder));
    }

    /**
     * Writes the raw snippet from the message; only the non-snippet layouts call this.
     */
    private void showSnippet(MailItemHolder<MessageViewHolder, MailMessage> holder, MailMessage item) {
        holder.views.snippet.setText(item.getSnippet());
    }

    // The folder name is shown only for messages that lie outside the current folder.
    private void showFolderName(MailItemHolder<MessageViewHolder, MailMessage> holder, MailMessage item) {
        // The folder is looked up before the id comparison, so the lookup runs even for messages
        // in the current folder; a null result leads to the GONE branch.
        MailBoxFolder mailBoxFolder = commonDataManager.getFolder(accessCallbacks, item.getFolderId());
        // All three conditions must hold to show the label. For example, a message with folder id
        // 7 while the current folder is 3, whose folder exists with a non-empty name, shows that
        // name. Folder id 3 in folder 3, a missing folder, or an empty name each hide the label.
        if (item.getFolderId() != commonDataManager.getCurrentFolderId() && mailBoxFolder != null && !TextUtils.isEmpty(mailBoxFolder.getName())) {
            holder.views.folder.setVisibility(View.VISIBLE);
            // The emptiness test uses getName(), while the shown text comes from getName(context).
            holder.views.folder.setText(mailBoxFolder.getName(context));
        } else {
            holder.views.folder.setVisibility(View.GONE);
        }
    }
}
