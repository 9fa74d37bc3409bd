/*
 * Adapts mail list items of three kinds to rows: messages, thread representations and meta
 * threads. Each kind has an item factory tagged with a type id. A row's view type packs that id
 * together with the current view mode, and creating a holder unpacks it to pick the factory.
 * Clicks, long clicks and avatar taps toggle selection in the base class's state list and report
 * the old and new selected counts. Outside selection mode, a click hands the item to a
 * SelectionListener. Quick actions are built per item from its folder, send state and flags.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.fragments.adapter.maillist.AdapterConfig;
import ru.pelraro.fragments.adapter.maillist.MailItemHolder;
import ru.pelraro.fragments.adapter.maillist.items.ItemView;
import ru.pelraro.fragments.adapter.mailitem.ItemDelegate;
import ru.pelraro.fragments.adapter.viewfactory.ClickableViewFactory;
import ru.pelraro.fragments.adapter.viewfactory.ItemFactory;
import ru.pelraro.fragments.adapter.viewfactory.MetaThreadViewFactory;
import ru.pelraro.fragments.adapter.viewfactory.ThreadRepresentationItemFactory;
import ru.pelraro.mailbox.content.folders.BaseMessagesController.MetaThreadActions;
import ru.pelraro.fragments.adapter.metathreads.MetaThreadSelectionListener;
import ru.pelraro.fragments.mailbox.PerformanceMonitor;
import ru.pelraro.fragments.view.quickactions.QuickActionView;
import ru.pelraro.fragments.view.quickactions.QuickActionsAdapter;
import ru.pelraro.mailbox.OnMailItemSelectedListener;
import ru.pelraro.mailbox.OnMailItemSelectedListener.SelectionChangedReason;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.mailbox.content.MailListItem;
import ru.pelraro.mailbox.content.MailListItemHeaderMatcherVisitor;
import ru.pelraro.mailbox.content.MailListItemUniqueIdVisitor;
import ru.pelraro.mailbox.content.MailListItemVisitor;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MetaThread;
import ru.pelraro.mailbox.content.header.HeaderInfo;
import ru.pelraro.mailbox.content.impl.ActionBuilderImpl;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.sound.SoundEffect;
import ru.pelraro.sound.SoundService;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "CommonMailListAdapter")
public class MessagesAdapter extends BaseMailMessagesAdapter<MailListItem<?>, ItemView> implements AdapterConfig<MailListItem<?>>, MetaThreadSelectionListener {

    private static final Log LOG = Log.getLog(MessagesAdapter.class);

    /**
     * Read once at construction, so a later change to the setting does not reach an existing
     * adapter.
     */
    private final boolean archiveActionInFolder;

    private final ActionBuilderImpl actionBuilder;

    private final MetaThreadActions metaThreadActionListener;

    /**
     * Both maps hold the same three factories: this one by exact item class, for view types and
     * delegates, and factoryByType by type id, for creating holders.
     */
    private final Map<Class<?>, ViewTypeFactory> factoryByClass = new HashMap<>();

    private final SparseArray<ViewTypeFactory> factoryByType = new SparseArray<>();

    private final MailListItemVisitor<Long> idVisitor = new MailListItemUniqueIdVisitor();

    @Nullable
    private SelectionListener itemSelectionListener;

    public MessagesAdapter(final Context ctx, final OnMailItemSelectedListener selectionListener, final MetaThreadActions metaThreadActionListener) {
        super(ctx, selectionListener);
        final CommonDataManager dataManager = CommonDataManager.from(ctx);
        archiveActionInFolder = dataManager.showArchiveActionInCurrentFolder();
        actionBuilder = new ActionBuilderImpl(ctx, dataManager);
        this.metaThreadActionListener = metaThreadActionListener;
        // Instance field initializers, including the click callbacks and avatar listeners, have
        // run by this point, so the factories receive non-null listeners.
        removeMissingSelections();
    }

    /**
     * Creates the three factories, wraps each with the next type id, and registers it in both
     * maps; a factory's id depends on how many were created before it in the process.
     */
    private void removeMissingSelections() {
        final ClickableViewFactory mailItemFactory = new ClickableViewFactory(getContext(), this, avatarClickListener, avatarLongClickListener, itemClickCallback, itemLongClickCallback);
        final ViewTypeFactory mailItemFactoryType = ViewTypeFactory.create(mailItemFactory);
        final ItemFactory threadRepresentationItemFactory = new ThreadRepresentationItemFactory(getContext(), this, avatarClickListener, avatarLongClickListener, itemClickCallback, itemLongClickCallback);
        final ViewTypeFactory threadRepresentationItemFactoryType = ViewTypeFactory.create(threadRepresentationItemFactory);
        final ViewTypeFactory metaThreadItemFactoryType = ViewTypeFactory.create(new MetaThreadViewFactory(getContext(), this, metaThreadActionListener, this));
        factoryByClass.put(MailMessage.class, mailItemFactoryType);
        factoryByClass.put(MailThreadRepresentation.class, threadRepresentationItemFactoryType);
        factoryByClass.put(MetaThread.class, metaThreadItemFactoryType);
        factoryByType.put(mailItemFactoryType.getTypeId(), mailItemFactoryType);
        factoryByType.put(threadRepresentationItemFactoryType.getTypeId(), threadRepresentationItemFactoryType);
        factoryByType.put(metaThreadItemFactoryType.getTypeId(), metaThreadItemFactoryType);
    }

    public void setSelectionListener(@Nullable SelectionListener selectionListener) {
        itemSelectionListener = selectionListener;
    }

    /**
     * Dispatches on the runtime kind; with no listener, or with an item of another kind, nothing
     * happens.
     */
    private void notifySelectionListener(MailListItem<?> item) {

        if (itemSelectionListener != null) {
            if (item instanceof MailMessage) {
                itemSelectionListener.onMessageSelected((MailMessage) item);
            } else if (item instanceof MailThreadRepresentation) {
                itemSelectionListener.onThreadRepresentationSelected((MailThreadRepresentation) item);
            } else if (item instanceof MetaThread) {
                itemSelectionListener.onMetaThreadSelected((MetaThread) item);
            }
        }
    }

    /**
     * Each view-mode delegate comes from the factory registered for the class of the item at pos.
     */
    @Override
    protected ItemDelegate createAvatarDelegate(int pos) {
        return getItemDelegate(pos).createAvatarsItem();
    }

    @Override
    protected ItemDelegate createPlainDelegate(int pos) {
        return getItemDelegate(pos).createListItem();
    }

    @Override
    protected ItemDelegate createAvatarSnippetDelegate(int pos) {
        return getItemDelegate(pos).createSnippetsAvatarsItem();
    }

    @Override
    protected ItemDelegate createSnippetDelegate(int pos) {
        return getItemDelegate(pos).createSnippetsItem();
    }

    private ItemFactory getItemDelegate(final int pos) {
        return inflateItemView(pos).getFactory();
    }

    /**
     * The lookup uses getClass(), the exact runtime class, so a subclass of a registered class is
     * not found and throws.
     */
    private ViewTypeFactory inflateItemView(final int pos) {
        final Class<? extends MailListItem> clazz = getItem(pos).getClass();
        final ViewTypeFactory viewTypeFactory = factoryByClass.get(clazz);

        if (viewTypeFactory == null) {
            throw new RuntimeException("Cannot find view type factory for class " + clazz);
        } else {
            return viewTypeFactory;
        }
    }

    @Override
    protected boolean isAlternateItem(MailListItem<?> item) {
        // Only messages depend on an access check of their folder; every other kind counts as
        // alternate.
        if (item instanceof MailMessage) {
            return checkActionAccess((MailItem<?>) item);
        } else {
            return true;
        }
    }

    private boolean checkActionAccess(MailItem<?> mailItem) {
        // Only the pending-access check runs, with the authorized and PIN checks skipped; a failed
        // check surfaces as AccessibilityException and maps to false.
        try {
            actionBuilder.withPendingAccessCheck(mailItem.getFolderId())
                    .withoutAuthorizedAccessCheck()
                    .withoutPinAccessCheck()
                    .performChecks();
            return true;
        } catch (AccessibilityException e) {
            return false;
        }
    }

    /**
     * Example: type id 2 with view mode 1 gives view type 2 * 4 + 1 = 9.
     */
    @Override
    protected int computeViewType(int pos) {
        final Class<? extends MailListItem> clazz = getItem(pos).getClass();
        final ViewTypeFactory viewTypeFactory = factoryByClass.get(clazz);

        if (viewTypeFactory == null) {
            throw new RuntimeException("Cannot find view type factory for class " + clazz);
        } else {
            // each item type reserves four view types, one per view mode
            return viewTypeFactory.getTypeId() * 4 + getViewMode();
        }
    }

    @Override
    protected ItemView createItemHolder(ViewGroup parent, int viewType) {
        // Reverses computeViewType: (9 - 1) / 4 = 2. It subtracts the current view mode, so it
        // assumes the mode is below 4 and unchanged since the type was computed.
        final int itemViewType = (viewType - getViewMode()) / 4;
        return factoryByType.get(itemViewType).getFactory().createViewHolder(parent);
    }

    @Override
    protected BaseMailMessagesAdapter.ItemMatcher<MailListItem<?>> createHeaderMatcher(HeaderInfo headerInfo) {
        return new HeaderMatcher(headerInfo);
    }

    /**
     * In selection mode a tap toggles the item. holder.selected is first set to whether any item
     * was selected; if it is still false after the toggle, it is set to whether any item is
     * selected now. Outside selection mode the tap starts the new-message trace and passes the
     * item to the SelectionListener.
     */
    private final HolderCallback<MailItemHolder> itemClickCallback = new HolderCallback<MailItemHolder>() {
        @Override
        public void onItemClick(MailItemHolder holder) {
            if (isSelectionEnabled()) {
                final boolean selectionActive = getStateList().getSelectedCount() > 0;
                holder.selected = selectionActive;
                toggleItemSelection(holder, SelectionChangedReason.ITEM_CLICK);
                SoundService.getInstance(getContext()).play(SoundEffect.click());
                if (!holder.selected) {
                    holder.selected = getStateList().getSelectedCount() > 0;
                }
            } else {
                onItemInteraction();
                PerformanceMonitor.getInstance(getContext()).getNewMessageTrace().start();
                notifySelectionListener(holder.item);
            }
        }
    };

    /**
     * A long click toggles selection even outside selection mode, and it always leaves
     * holder.selected true.
     */
    private final HolderCallback<MailItemHolder> itemLongClickCallback = new HolderCallback<MailItemHolder>() {
        @Override
        public void onItemClick(MailItemHolder holder) {
            onItemInteraction();
            toggleItemSelection(holder, SelectionChangedReason.LONG_ITEM_CLICK);
            SoundService.getInstance(getContext()).play(SoundEffect.click());
            holder.selected = true;
        }
    };

    @Override
    public QuickActionView createQuickActions(int position, QuickActionsAdapter.Listener listener) {
        // MailItem is tested before MetaThread; any other kind gets an empty action list.
        MailListItem<?> item = getItem(position);
        if (item instanceof MailItem) {
            return new QuickActionsAdapter.ActionsView(buildQuickActions((MailItem<?>) item), listener);
        } else if (item instanceof MetaThread) {
            return new QuickActionsAdapter.ActionsView(buildMetaThreadActions((MetaThread) item), listener);
        } else {
            return new QuickActionsAdapter.ActionsView(Collections.<QuickActionsAdapter.Action>emptyList(), listener);
        }
    }


    private void toggleItemSelection(MailItemHolder<ItemView, ?> holder, SelectionChangedReason reason) {
        final int oldCount = getSelectedItemCount();
        // The new state is the inverse of what the state list holds for the item's id string, so a
        // repeated call flips it back.
        final boolean newState = !getStateList().isSelected(holder.item.getId().toString());
        this.setItemSelected(holder.item, newState, false, reason);
        final int newCount = getSelectedItemCount();
        getSelectionListener().onSelectionChanged(oldCount, newCount, reason, true);
        // Redraws the row at the holder's current adapter position.
        notifyItemChanged(holder.getAdapterPosition());
    }

    private final View.OnClickListener avatarClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            toggleViewSelection(v, SelectionChangedReason.AVATAR_CLICK);
        }

    };

    private final View.OnLongClickListener avatarLongClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            toggleViewSelection(v, SelectionChangedReason.LONG_ITEM_CLICK);
            return true;
        }

    };

    private void toggleViewSelection(View v, SelectionChangedReason reason) {
        // The avatar view carries its item as its plain tag. Under R.id.mail_list it carries a
        // view whose own R.id.mail_list tag is the row position as an Integer. Both must be set at
        // bind time, or the casts and lookups below throw.
        final MailListItem item = (MailListItem) v.getTag();
        final int oldCount = getStateList().getSelectedCount();
        final boolean newState = !getStateList().isSelected(item.getId().toString());
        this.setItemSelected(item, newState, false, reason);
        final int newCount = getStateList().getSelectedCount();
        SoundService.getInstance(getContext()).play(SoundEffect.click());
        getSelectionListener().onSelectionChanged(oldCount, newCount, reason, true);
        View listView = (View) v.getTag(R.id.mail_list);
        notifyItemChanged(((Integer) listView.getTag(R.id.mail_list)).intValue());
    }

    @Override
    public boolean isAbsent(String itemId) {
        // True when the state list has no entry for the id at all, not merely when the entry is
        // unselected.
        return getStateList().get(itemId) == null;
    }

    @Override
    public void setItemSelected(MailListItem<?> item, boolean selected, boolean forceNotify, SelectionChangedReason reason) {
        // Forwards to the base overload with false for its extra flag.
        setItemSelected(item, selected, forceNotify, false, reason);
    }

    @Override
    public boolean isSelected(String itemId) {
        return getStateList().isSelected(itemId);
    }

    @Override
    public boolean matchesHeader(MailListItem<?> item) {
        return getHeaderMatcher().isMatches(item);
    }

    @Override
    public boolean isSelectionEnabled() {
        return super.isSelectionEnabled();
    }

    @Override
    protected boolean isItemSelectable(MailListItem<?> item) {
        // Only MailItem instances count as selectable.
        return item instanceof MailItem;
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).acceptVisitor(idVisitor);
    }

    /**
     * Actions come in a fixed order: archive or delete, spam or unspam, move, flag, read.
     * outOrSent holds for outbox items and for any item with a positive send date, and such items
     * get only delete, flag and read. Example: an unread, unflagged, unsent message outside the
     * special and spam folders, with archiving shown, gets five actions: archive, spam, move, set
     * flag and clear unread.
     */
    private List<QuickActionsAdapter.Action> buildQuickActions(MailItem<?> item) {
        final List<QuickActionsAdapter.Action> actionList = new ArrayList<>();
        // A null item gets an empty list instead of failing.
        if (item == null) {
            return actionList;
        }
        final String id = item.getId().toString();
        assert id != null;
        boolean outOrSent = MailBoxFolder.isOutbox(item.getFolderId()) || item.getSendDate() > 0;
        if (archiveActionInFolder && !outOrSent) {
            actionList.add(new QuickActionsAdapter.Action(R.drawable.ic_action_archive_contrast, getMailbox().createArchiveListener(id)));
        } else {
            actionList.add(new QuickActionsAdapter.Action(R.drawable.ic_action_delete_contrast, getMailbox().createDeleteListener(id)));
        }

        if (!isSpecialFolder(item) && !outOrSent) {
            // 950 is the spam folder
            if (item.getFolderId() == 950L) {
                actionList.add(new QuickActionsAdapter.Action(R.drawable.ic_action_unspam_contrast, getMailbox().createUnspamListener(id)));
            } else {
                actionList.add(new QuickActionsAdapter.Action(R.drawable.ic_action_spam_contrast, getMailbox().createSpamListener(id)));
            }
        }
        if (!outOrSent) {
            actionList.add(new QuickActionsAdapter.Action(R.drawable.ic_action_move_contrast, getMailbox().createMoveListener(id)));
        }
        if (item.isFlagged()) {
            // Clears the flag when it is set and sets it otherwise; both cases use the same icon.
            actionList.add(new QuickActionsAdapter.Action(R.drawable.ic_action_flag_contrast, getMailbox().createMarkListener(MarkOperation.FLAG_UNSET, id)));
        } else {
            actionList.add(new QuickActionsAdapter.Action(R.drawable.ic_action_flag_contrast, getMailbox().createMarkListener(MarkOperation.FLAG_SET, id)));
        }
        if (item.isUnread()) {
            // The same toggle for the unread state.
            actionList.add(new QuickActionsAdapter.Action(R.drawable.ic_action_read_contrast, getMailbox().createMarkListener(MarkOperation.UNREAD_UNSET, id)));
        } else {
            actionList.add(new QuickActionsAdapter.Action(R.drawable.ic_action_read_contrast, getMailbox().createMarkListener(MarkOperation.UNREAD_SET, id)));
        }
        return actionList;
    }

    /**
     * Meta threads always get delete, plus mark-read only while they are unread.
     */
    private List<QuickActionsAdapter.Action> buildMetaThreadActions(@NonNull MetaThread item) {
        final List<QuickActionsAdapter.Action> actionList = new ArrayList<>();
        actionList.add(createDeleteAction(item));
        if (item.isUnread()) {
            actionList.add(createReadAction(item));
        }
        return actionList;
    }

    private QuickActionsAdapter.Action createDeleteAction(final @NonNull MetaThread metaThread) {
        return new QuickActionsAdapter.Action(R.drawable.ic_action_delete_contrast, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener, the tap does nothing.
                if (metaThreadActionListener != null) {
                    metaThreadActionListener.onMoveToBin(metaThread);
                }
            }
        });
    }

    private QuickActionsAdapter.Action createReadAction(final @NonNull MetaThread mailItem) {
        return new QuickActionsAdapter.Action(R.drawable.ic_action_read_contrast, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (metaThreadActionListener != null) {
                    metaThreadActionListener.onMarkRead(mailItem);
                }
            }
        });
    }

    private boolean isSpecialFolder(MailItem<?> item) {
        final long folderId = item.getFolderId();
        // These two fixed ids and outbox folders count as special, so their items get no spam or
        // unspam action.
        return folderId == 500000L ||
                folderId == 500001L ||
                MailBoxFolder.isOutbox(folderId);
    }

    @Override
    public void onThreadSelectionChanged(@NonNull MetaThread thread, boolean selected, SelectionChangedReason reason) {
        // Passes forceNotify as true, whereas the tap-driven toggles pass false.
        setItemSelected(thread, selected, true, reason);
    }

    /**
     * Implements the raw ItemMatcher, so isMatches receives an Object and casts it; anything that
     * is not a MailListItem throws ClassCastException.
     */
    private static class HeaderMatcher implements BaseMailMessagesAdapter.ItemMatcher {

        private final MailListItemHeaderMatcherVisitor visitor;

        @Override
        public boolean isMatches(Object o) {
            return matches((MailListItem) o);
        }

        HeaderMatcher(@NonNull final HeaderInfo headerInfo) {
            visitor = new MailListItemHeaderMatcherVisitor(headerInfo);
        }

        public boolean matches(final MailListItem<?> item) {
            return item.acceptVisitor(visitor);
        }
    }

    /**
     * Pairs a factory with a view type id taken from a static counter, so ids keep rising across
     * adapter instances: the first adapter gets 0, 1 and 2, the next gets 3, 4 and 5.
     */
    private static class ViewTypeFactory {

        private final int typeId;

        @NonNull
        private final ItemFactory factory;

        private static int nextTypeId = 0;

        static ViewTypeFactory create(@NonNull ItemFactory factory) {
            return new ViewTypeFactory(nextTypeId++, factory);
        }

        private ViewTypeFactory(final int typeId, @NonNull final ItemFactory factory) {
            this.typeId = typeId;
            this.factory = factory;
        }

        int getTypeId() {
            return typeId;
        }

        ItemFactory getFactory() {
            return factory;
        }
    }

    /**
     * One callback per item kind, called on a tap outside selection mode.
     */
    public interface SelectionListener {

        void onMessageSelected(@NonNull MailMessage mailItem);

        void onThreadRepresentationSelected(@NonNull MailThreadRepresentation representation);

        void onMetaThreadSelected(@NonNull MetaThread metaThread);
    }
}
