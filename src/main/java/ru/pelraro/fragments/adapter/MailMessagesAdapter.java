/*
 * Base adapter for mail list rows that wires clicks, selection and per-row quick actions. Holders
 * and row delegates come from an item factory built in the constructor, which receives the four
 * click listeners below. A tap toggles selection while selection mode is on and otherwise goes to
 * the registered selection listener; a long tap or an avatar tap always toggles selection. Each
 * toggle counts the selected items before and after, reports both counts to the selection listener
 * and redraws the row. A row's quick actions are built fresh from the item's folder, send date and
 * flags each time they are asked for.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.fragments.adapter.maillist.AdapterConfig;
import ru.pelraro.fragments.adapter.maillist.MailItemHolder;
import ru.pelraro.fragments.adapter.mailitem.ItemDelegate;
import ru.pelraro.fragments.adapter.viewfactory.ClickableViewFactory;
import ru.pelraro.fragments.adapter.viewfactory.ItemFactory;
import ru.pelraro.fragments.adapter.maillist.items.ItemView;
import ru.pelraro.fragments.mailbox.PerformanceMonitor;
import ru.pelraro.fragments.view.quickactions.QuickActionsAdapter;
import ru.pelraro.fragments.view.quickactions.QuickActionsProvider;
import ru.pelraro.mailbox.OnMailItemSelectedListener;
import ru.pelraro.mailbox.OnMailItemSelectedListener.SelectionChangedReason;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.mailbox.content.MailListItem;
import ru.pelraro.mailbox.content.impl.ActionBuilderImpl;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.sound.SoundEffect;
import ru.pelraro.sound.SoundService;
import ru.pelraro.util.log.Log;

public abstract class MailMessagesAdapter<V extends MailItem<?>, T extends ItemView> extends BaseMailMessagesAdapter implements AdapterConfig<V> {

    private final CommonDataManager commonDataManager;
    private final ActionBuilderImpl actionBuilder;
    private final ItemFactory quickActionsFactory;

    private boolean archiveInCurrentFolder;
    protected final HolderCallback<MailItemHolder> itemClickListener = new HolderCallback<MailItemHolder>() {
        // inSelectionMode is set from the selected count both before and after the toggle, so it
        // ends true only if something is still selected. For example, unselecting the last
        // selected item leaves it false.
        @Override
        public void onItemClick(MailItemHolder holder) {
            if (isSelectionEnabled()) {
                holder.inSelectionMode = getStateList().getSelectedCount() > 0;
                onItemSelected(holder, SelectionChangedReason.ITEM_CLICK);
                SoundService.from(getContext()).play(SoundEffect.selection());
                holder.inSelectionMode = getStateList().getSelectedCount() > 0;
            } else {
                onItemInteraction();
                // The trace starts before the listener is called, so whatever the listener does
                // falls inside it.
                PerformanceMonitor.getInstance(getContext()).getNewMessageTrace().start();
                // With no selection listener set, a tap outside selection mode only records the
                // interaction and starts the trace.
                if (itemSelectionListener != null) {
                    itemSelectionListener.onItemClick(holder);
                }
            }
        }
    };
    protected final HolderCallback<MailItemHolder> longItemClickListener = new HolderCallback<MailItemHolder>() {
        @Override
        public void onItemClick(MailItemHolder holder) {
            // A long tap toggles selection even when selection mode is off, and marks the holder
            // as in selection mode whether the toggle selected or unselected the item.
            onItemInteraction();
            onItemSelected(holder, SelectionChangedReason.LONG_ITEM_CLICK);
            SoundService.from(getContext()).play(SoundEffect.selection());
            holder.inSelectionMode = true;
        }
    };

    /**
     * The view-based listeners find the item and row position through view tags; see
     * onViewSelected.
     */
    protected final View.OnClickListener avatarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onViewSelected(v, SelectionChangedReason.AVATAR_CLICK);
        }
    };

    protected final View.OnLongClickListener itemLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            onViewSelected(v, SelectionChangedReason.LONG_ITEM_CLICK);
            // Returning true consumes the long press, so Android does not also fire a plain click.
            return true;
        }
    };
    private HolderCallback<MailItemHolder> itemSelectionListener;

    private static final Log LOG = Log.getLog(MailMessagesAdapter.class);

    @SuppressWarnings("unchecked")
    @Override
    protected boolean isItemSelectable(MailListItem item) {
        // The unchecked cast erases to MailItem, so only a non-MailItem fails here, with a
        // ClassCastException.
        return isItemSelectable((V) item);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setItemSelected(MailListItem item, boolean selected, boolean detectHeader, SelectionChangedReason reason) {
        setItemSelected((V) item, selected, detectHeader, reason);
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean isAlternateItem(MailListItem item) {
        // The list binds an item as it is when this holds (BaseMailMessagesAdapter.bindItemView);
        // the open item is marked by its selection (matchesHeader).
        return true;
    }

    protected MailMessagesAdapter(Context mContext, OnMailItemSelectedListener listener, AccessCallBackHolder holder) {
        super(mContext, listener);
        commonDataManager = CommonDataManager.from(mContext);
        // This setting is read once, so a change made later is not seen by this adapter.
        archiveInCurrentFolder = commonDataManager.showArchiveActionInCurrentFolder();
        actionBuilder = new ActionBuilderImpl(mContext, commonDataManager);
        // This runs after the field initializers, so the listener fields handed to the factory are
        // already set. The default factory ignores the holder argument.
        quickActionsFactory = createQuickActionsFactory(holder);
    }

    public MailMessagesAdapter(Context mContext, OnMailItemSelectedListener listener) {
        this(mContext, listener, null);
    }

    @Override
    public boolean isAbsent(String id) {
        // Absent means there is no state entry for the id, which is not the same as unselected.
        return getStateList().get(id) == null;
    }

    public void setItemSelected(V item, boolean selected, boolean unselectHeader, SelectionChangedReason reason) {
        setItemSelected(item, selected, unselectHeader, false, reason);
    }

    @Override
    public boolean isSelected(String id) {
        return getStateList().isSelected(id);
    }

    @Override
    public boolean isSelectionEnabled() {
        return super.isSelectionEnabled();
    }

    public boolean isAlternateItem(V listItem) {
        return getHeaderMatcher().isMatches(listItem);
    }

    @Override
    public boolean matchesHeader(V item) {
        return isAlternateItem(item);
    }

    @Override
    protected ItemDelegate createAvatarDelegate(int position) {
        return quickActionsFactory.createAvatarsItem();
    }

    @Override
    protected ItemDelegate createPlainDelegate(int position) {
        return quickActionsFactory.createListItem();
    }

    @Override
    protected ItemDelegate createAvatarSnippetDelegate(int position) {
        return quickActionsFactory.createSnippetsAvatarsItem();
    }

    @Override
    protected ItemDelegate createSnippetDelegate(int position) {
        return quickActionsFactory.createSnippetsItem();
    }

    protected ItemFactory createQuickActionsFactory(AccessCallBackHolder holder) {
        return new ClickableViewFactory(getContext(), this, avatarClickListener, itemLongClickListener, itemClickListener, longItemClickListener);
    }

    @Override
    protected T createItemHolder(ViewGroup parent, int viewType) {
        // viewType is ignored; every holder comes from the same factory call, and the cast to T is
        // unchecked.
        return (T) quickActionsFactory.createViewHolder(parent);
    }

    @Override
    protected int computeViewType(int position) {
        // The type is the list's view mode, so all rows share one view type at any time.
        return getViewMode();
    }

    @SuppressWarnings("unchecked")
    protected boolean isItemSelectable(V item) {
        // The item can be selected when its folder passes the pending access check, with the
        // authorized and PIN checks skipped. Any AccessibilityException means it cannot be
        // selected.
        try {
            actionBuilder.withPendingAccessCheck(item.getFolderId())
                    .withoutAuthorizedAccessCheck()
                    .withoutPinAccessCheck()
                    .performChecks();
            return true;
        } catch (AccessibilityException e) {
            return false;
        }
    }

    @Override
    public QuickActionsProvider getQuickActionsProvider(int position, QuickActionsAdapter.Options options) {
        // options is not used, and the item at the position is cast to V unchecked.
        return new QuickActionsAdapter.ItemActions(getQuickActions((V) getItem(position)), getActionCallback());
    }

    /**
     * After a button of a row has run its action, the row closes.
     */
    QuickActionsAdapter.Listener getActionCallback() {
        return new QuickActionsAdapter.Listener() {
            @Override
            public void onActionClicked(QuickActionsAdapter.Action action) {
                refreshQuickActions();
            }
        };
    }

    public void setSelectionListener(HolderCallback selectionListener) {
        this.itemSelectionListener = selectionListener;
    }

    @SuppressWarnings("unchecked")
    public void onItemSelected(MailItemHolder<ItemView, V> h1, SelectionChangedReason reason) {
        int oldSelectionCount = getSelectedCount();
        // Toggles the item by its id: a selected item becomes unselected and the other way round.
        setItemSelected(h1.item, !getStateList().isSelected(h1.item.getId().toString()), false, reason);
        int newSelectionCount = getSelectedCount();
        getSelectionListener().onSelectionChanged(oldSelectionCount, newSelectionCount, reason, true);
        notifyItemChanged(h1.getAdapterPosition());
    }

    @SuppressWarnings("unchecked")
    private void onViewSelected(View v, SelectionChangedReason reason) {
        // The plain tag holds the item. The R.id.mail_list tag holds a view whose own
        // R.id.mail_list tag is the row position, which is used to redraw the row.
        V item = (V) v.getTag();
        int oldSelectionCount = getStateList().getSelectedCount();
        setItemSelected(item, !getStateList().isSelected(item.getId().toString()), false, reason);
        int newSelectionCount = getStateList().getSelectedCount();
        SoundService.from(getContext()).play(SoundEffect.selection());
        getSelectionListener().onSelectionChanged(oldSelectionCount, newSelectionCount, reason, true);
        notifyItemChanged(((Integer) ((View) v.getTag(R.id.mail_list)).getTag(R.id.mail_list)).intValue());
    }

    List<QuickActionsAdapter.Action> getQuickActions(V item) {
        // Actions are built in a fixed order: archive or delete, spam or unspam, move, flag
        // toggle, read toggle. An outgoing item gets only delete, flag and read; an incoming item
        // in a special folder gets four actions, with no spam action; any other incoming item gets
        // five. A null item gets an empty list.
        List<QuickActionsAdapter.Action> result = new ArrayList<>();
        if (item == null) {
            return result;
        }
        String id = item.getId().toString();
        assert (id != null);
        // An item is outgoing when it sits in the outbox or has a positive send date.
        boolean isOutgoingItem = (MailBoxFolder.isOutbox(item.getFolderId()) || item.getSendDate() > 0);
        // Archive replaces delete only for incoming items and only when the setting read at
        // construction allows it.
        if (archiveInCurrentFolder && !isOutgoingItem) {
            result.add(new QuickActionsAdapter.Action(R.drawable.ic_action_archive_contrast,
                    getMailbox().createArchiveListener(id)));
        } else {
            result.add(new QuickActionsAdapter.Action(R.drawable.ic_action_delete_contrast,
                    getMailbox().createDeleteListener(id)));
        }

        if (!isSpecialFolder(item) && !isOutgoingItem) {
            // Folder id 950 gets the unspam action instead of spam.
            if (item.getFolderId() == 950L) {
                result.add(new QuickActionsAdapter.Action(R.drawable.ic_action_unspam_contrast,
                        getMailbox().createUnspamListener(id)));
            } else {
                result.add(new QuickActionsAdapter.Action(R.drawable.ic_action_spam_contrast,
                        getMailbox().createSpamListener(id)));
            }
        }
        if (!isOutgoingItem) {
            result.add(new QuickActionsAdapter.Action(R.drawable.ic_action_move_contrast,
                    getMailbox().createMoveListener(id)));
        }

        // The icon is the same either way; only the operation differs, so a flagged item gets
        // FLAG_UNSET and an unflagged one gets FLAG_SET.
        if (item.isFlagged()) {
            result.add(new QuickActionsAdapter.Action(R.drawable.ic_action_flag_contrast,
                    getMailbox().createMarkListener(MarkOperation.FLAG_UNSET, id)));
        } else {
            result.add(new QuickActionsAdapter.Action(R.drawable.ic_action_flag_contrast,
                    getMailbox().createMarkListener(MarkOperation.FLAG_SET, id)));
        }

        // Likewise, an unread item gets UNREAD_UNSET and a read one gets UNREAD_SET.
        if (item.isUnread()) {
            result.add(new QuickActionsAdapter.Action(R.drawable.ic_action_read_contrast,
                    getMailbox().createMarkListener(MarkOperation.UNREAD_UNSET, id)));
        } else {
            result.add(new QuickActionsAdapter.Action(R.drawable.ic_action_read_contrast,
                    getMailbox().createMarkListener(MarkOperation.UNREAD_SET, id)));
        }
        return result;
    }

    private boolean isSpecialFolder(V mailItem) {
        long folderId = mailItem.getFolderId();
        // These three ids mark the folders whose items get no spam action.
        return folderId == 500000L
                || folderId == 500001L
                || MailBoxFolder.isOutbox(folderId);
    }

    /**
     * The fragment that shows this list: a tapped row (outside selection) is its to open.
     */
    public void setOwner(final ru.pelraro.fragments.mailbox.MailsAbstractFragment owner) {
        // Replaces any selection listener set earlier; the callback keeps a reference to owner.
        setSelectionListener(new HolderCallback<MailItemHolder>() {
            @Override
            public void onItemClick(MailItemHolder holder) {
                owner.onMailItemClick(holder);
            }
        });
    }
}
