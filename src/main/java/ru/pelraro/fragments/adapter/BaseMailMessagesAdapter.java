/*
 * Backs a mail list RecyclerView: it holds the list items, picks an ItemDelegate per view type to
 * inflate, create and bind rows, and keeps per-item selection in a serializable StateList keyed by
 * item id strings. RecyclerView first calls getItemViewType, which computes the type and creates
 * the delegate for it; creating, inflating, binding and recycling rows then look that delegate up.
 * Selection changes update the StateList count, report old and new counts to the
 * OnMailItemSelectedListener, and may rebind the whole list. Changes to the avatar and snippet
 * preferences recompute the view mode and rebind every row.
 */
package ru.pelraro.fragments.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.Keep;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.my.mail.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import ru.pelraro.StateStore;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.fragments.adapter.strategies.AdapterItemHolder;
import ru.pelraro.fragments.adapter.maillist.MailItemHolder;
import ru.pelraro.fragments.adapter.mailitem.ItemDelegate;
import ru.pelraro.fragments.adapter.maillist.items.ItemView;
import ru.pelraro.fragments.mailbox.MarkListenerFactory;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.view.quickactions.QuickActionView;
import ru.pelraro.fragments.view.quickactions.QuickActionsAdapter;
import ru.pelraro.mailbox.ItemObserver;
import ru.pelraro.mailbox.OnMailItemSelectedListener;
import ru.pelraro.mailbox.content.MailListItem;
import ru.pelraro.mailbox.content.MailListItemCountVisitor;
import ru.pelraro.mailbox.content.header.HeaderInfo;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "BaseMailMessagesAdapter")
@SuppressLint("FieldGetter")
public abstract class BaseMailMessagesAdapter<V extends MailListItem<?>, T extends ItemView> extends QuickActionsAdapter implements SelectionSupport.SelectionCallbacks, ItemObserver {

    private final static Log log = Log.getLog(BaseMailMessagesAdapter.class);
    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Replaced wholesale by setItems and clearItems, never edited in place here; getItems hands
     * out this same list.
     */
    private List<V> items = new ArrayList<V>();
    private final OnMailItemSelectedListener selectionListener;
    /**
     * Holds the selection for all items; restoreState can swap in a StateList restored from a
     * snapshot.
     */
    private StateList stateList;
    /**
     * Two-bit mode set by trackListState (0 plain, 1 avatars, 2 snippets, 3 both) that decides
     * which delegate factory ensureItemDelegate calls.
     */
    private int viewMode;
    private boolean selectionActive;
    /**
     * Set while a select-all is in effect or a selection was restored; toggleSelectAll reads it as
     * "everything is selected", and setItemSelected clears it once the count drops back to zero.
     */
    private boolean selectionLocked;
    private boolean selectAllRequested;
    private MarkListenerFactory mailbox;
    /**
     * Delegates cached per view type; an entry is created once, with the view mode current at that
     * time, and is not replaced by later mode changes.
     */
    private final SparseArray<ItemDelegate> itemDelegates = new SparseArray<>();
    private StateStore stateStore;
    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            String prefs_key_appearance_avatar = "prefs_key_appearance_avatar";

            // Only the two appearance keys matter here; any other preference change leaves the
            // rows as they are.
            if (prefs_key_appearance_avatar.equals(key) || "prefs_key_appearance_snippets".equals(key)) {
                trackListState();
                notifyDataSetChanged();
            }
        }
    };
    /**
     * Starts as a matcher that accepts nothing, so until setHeaderInfo gets a non-null header,
     * findHeaderPosition returns -1 and header refreshes are skipped.
     */
    private ItemMatcher<V> headerMatcher = new NoMatchFilter<V>();

    public BaseMailMessagesAdapter(Context context, OnMailItemSelectedListener selectionListener) {
        super(context);
        this.context = context;
        this.selectionListener = selectionListener;
        inflater = LayoutInflater.from(this.context);
        // Stable ids depend on getItemId returning the same generated id for an item across
        // setItems calls.
        setHasStableIds(true);
        stateList = new StateList();
        stateStore = StateStore.from(getContext());
    }

    protected StateList getStateList() {
        return stateList;
    }

    @Override
    public void registerAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        super.registerAdapterDataObserver(observer);
        // The preference listener is tied to observer registration, so rows only react to
        // preference changes while the list is attached.
        PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(preferenceListener);
        trackListState();
    }

    @Analytics
    void trackListState() {
        // bit 0: avatars, bit 1: snippets
        viewMode = (BaseSettingsActivity.isAvatarsEnabled(context) ? 1 : 0) + ((BaseSettingsActivity.isSnippetsEnabled(context) ? 1 : 0) << 1);
        Context context = getContext();
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("Avatars", String.valueOf(isAvatarMode()));
        params.put("Snippets", String.valueOf(isSnippetMode()));
        // The event is logged only when the context does not implement AnalyticsAware.
        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker.from(context).logEvent("MessageList_State", params);
        }
    }

    @Keep
    private boolean isAvatarMode() {
        // True for modes 1 and 3, the values with bit 0 set.
        return getViewMode() == 1 || getViewMode() == 3;
    }

    @Keep
    private boolean isSnippetMode() {
        // True for modes 2 and 3, the values with bit 1 set.
        return getViewMode() == 2 || getViewMode() == 3;
    }

    @Override
    public void unregisterAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        super.unregisterAdapterDataObserver(observer);
        PreferenceManager.getDefaultSharedPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(preferenceListener);
    }

    @Override
    public RecyclerView.ViewHolder createQuickActionViewHolder(QuickActionView parent, int viewType) {
        return createViewHolder(parent, viewType);
    }

    /**
     * Must run before a holder of this type is created or inflated, because createHolder and
     * inflateItemView read the cached delegate without a null check; getItemViewType guarantees
     * this. The adapter position is what gets passed to the factory methods.
     */
    private void ensureItemDelegate(int position, int viewType) {
        if (getItemDelegate(viewType) == null) {
            ItemDelegate itemDelegate;
            switch (getViewMode()) {
                case 0:
                    itemDelegate = createPlainDelegate(position);
                    break;
                case 1:
                    itemDelegate = createAvatarDelegate(position);
                    break;
                case 2:
                    itemDelegate = createSnippetDelegate(position);
                    break;
                case 3:
                    itemDelegate = createAvatarSnippetDelegate(position);
                    break;
                default:
                    // Unreachable while viewMode comes only from trackListState, which yields 0 to
                    // 3.
                    throw new IllegalArgumentException("wrong view type - " + getViewMode());
            }
            itemDelegates.put(viewType, itemDelegate);
        }
    }

    private ItemDelegate getItemDelegate(int viewType) {
        return itemDelegates.get(viewType);
    }

    int getViewMode() {
        return viewMode;
    }

    public AdapterItemHolder createViewHolder(QuickActionView parent, int viewType) {
        AdapterItemHolder itemHolder = createHolder(parent, viewType);
        itemHolder.setViewType(viewType);
        return itemHolder;
    }

    @Override
    public View createItemView(ViewGroup parent, int viewType) {
        return inflateItemView(viewType);
    }

    public void bindItem(AdapterItemHolder holder, int position) {
        log.d("bindView " + position);
        AdapterItemHolder itemHolder = holder;
        // The base quick-action binding runs first, then the delegate fills the row for the item
        // at this position.
        super.onBindViewHolder(itemHolder, position);
        bindItemView(itemHolder.itemView, itemHolder, getItem(position), position, getItemDelegate(itemHolder.getViewType()));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((AdapterItemHolder) holder, position);
    }

    public void recycleItem(AdapterItemHolder holder) {
        AdapterItemHolder itemHolder = holder;
        // The base class releases its quick-action state before the delegate recycles the row's
        // own views.
        super.onViewRecycled(itemHolder);
        bindDelegate(itemHolder, getItemDelegate(itemHolder.getViewType()));
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        recycleItem((AdapterItemHolder) holder);
    }

    protected void bindDelegate(AdapterItemHolder holder, ItemDelegate itemDelegate) {
        itemDelegate.recycle(holder);
    }

    private AdapterItemHolder createHolder(ViewGroup parent, int viewType) {
        ItemDelegate itemDelegate = getItemDelegate(viewType);
        // The delegate wraps the subclass holder from createItemHolder, and onHolderCreated then
        // runs on the result.
        AdapterItemHolder holder = (AdapterItemHolder) itemDelegate.createViewHolder(parent, createItemHolder(parent, viewType));
        itemDelegate.onHolderCreated(holder, parent);
        return holder;
    }

    abstract protected ItemDelegate createPlainDelegate(int contentLayout);

    abstract protected ItemDelegate createAvatarDelegate(int avatarLayout);

    abstract protected ItemDelegate createSnippetDelegate(int itemLayout);

    abstract protected ItemDelegate createAvatarSnippetDelegate(int avatarLayout);


    public boolean isItemOfStrategy(QuickActionItem item) {
        return item instanceof MailItemHolder;
    }

    protected void bindItemView(View convertView, AdapterItemHolder holder, final V mailMessage, int position, ItemDelegate itemDelegate) {
        // Every bound row gets this tag set to true, whatever its type.
        convertView.setTag(R.id.tutorial_tag_key, true);
        // An item the user may open is bound as it is; one of a folder closed to the user shows
        // its protected form.
        if (isAlternateItem(mailMessage)) {
            itemDelegate.bindView(convertView, holder, mailMessage, position);
        } else {
            itemDelegate.bindAlternateView(convertView, holder, mailMessage, position);
        }
    }

    protected abstract boolean isAlternateItem(V mailMessage);

    public V getItem(int i) {
        return items.get(i);
    }

    @Override
    public Object getItemKey(int position) {
        // The key is the same generated id that stable ids use.
        return getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        int viewType = computeViewType(position);
        ensureItemDelegate(position, viewType);
        return viewType;
    }

    protected abstract int computeViewType(int position);

    private View inflateItemView(int viewType) {
        // Inflated with no parent, so layout params are applied when RecyclerView attaches the
        // view.
        return inflater.inflate(getItemDelegate(viewType).getLayoutId(), null);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Must stay unique and stable per item, as setHasStableIds(true) is on.
        return getItem(position).getGeneratedId();
    }

    /**
     * Keeps ids of items of the given class that also occur in unreadIds, in adapter order; each
     * check is a linear contains, so cost grows with both list sizes.
     */
    public <P> List<String> collectMatchingIds(Class<P> clz, List<String> unreadIds) {
        List<String> matchingIds = new ArrayList<String>();
        for (V item : items) {
            if (clz.isAssignableFrom(item.getClass())) {
                if (unreadIds.contains(item.getId().toString())) {
                    matchingIds.add(item.getId().toString());
                }
            }
        }
        return matchingIds;
    }

    public <P> List<P> filterMatching(Class<P> clz, List<String> ids) {
        List<P> matchingItems = new ArrayList<P>();
        for (V item : items) {
            if (clz.isAssignableFrom(item.getClass())) {
                if (ids.contains(item.getId().toString())) {
                    // The unchecked cast is covered by the isAssignableFrom test above.
                    matchingItems.add((P) item);
                }
            }
        }
        return matchingItems;
    }

    public <P> P findItem(final Class<P> clazz, final String id) {
        // Returns the first item of that class whose id string equals id, or null if there is
        // none.
        List<P> matchingItems = filterMatching(clazz, Collections.singletonList(id));
        if (!matchingItems.isEmpty()) {
            return matchingItems.get(0);
        }
        return null;
    }

    /**
     * Keeps adapter order; the result is presized to the whole list even when few items match.
     */
    public <T> List<T> getItemsOfType(Class<T> itemClass) {
        List<T> matchingItems = new ArrayList<T>(items.size());
        for (V item : items) {
            if (itemClass.isAssignableFrom(item.getClass())) {
                matchingItems.add((T) item);
            }
        }
        return matchingItems;
    }

    /**
     * Sums what the count visitor returns for each selected item, so the result can differ from
     * getSelectedCount, which counts selected ids.
     */
    public int getSelectedItemCount() {
        int count = 0;
        List<V> selectedItems = getSelectedItems();
        MailListItemCountVisitor counterVisitor = new MailListItemCountVisitor();
        for (V item : selectedItems) {
            count += item.acceptVisitor(counterVisitor);
        }
        return count;
    }

    public void clearItems() {
        log.d("clear");
        items = null;
        items = new ArrayList<V>();
        notifyDataSetChanged();
    }

    @Override
    public void updateSelectionState(boolean enabled, boolean forceUpdate) {
        // Rebinds only when the flag actually flips and forceUpdate is set; the new value is
        // stored in every case.
        if (selectionActive ^ enabled && forceUpdate) {
            notifyDataSetChanged();
        }
        selectionActive = enabled;
    }

    protected boolean isSelectionEnabled() {
        return selectionActive;
    }

    public boolean isSelectionLocked() {
        return selectionLocked;
    }

    private void setSelectionLocked(boolean selectionLocked) {
        this.selectionLocked = selectionLocked;
    }


    public void setSelectAllRequested(boolean selectAllRequested) {
        this.selectAllRequested = selectAllRequested;
        // The listener receives the same value that is stored.
        selectionListener.onSelectAllRequested(selectAllRequested);
    }

    public boolean isSelectAllRequested() {
        return selectAllRequested;
    }

    public boolean restoreSelection(StateList stateList) {
        // Locks selection before restoring, so a later toggleSelectAll treats the restored
        // selection like a select-all and clears it.
        setSelectionLocked(true);
        return restoreState(stateList);
    }

    public void updateSelectAll(boolean selectAllRequested) {
        setSelectAllRequested(selectAllRequested);
    }

    public List<String> getSelectedIds() {
        // Ids come back in the TreeMap's sorted string order, not adapter order.
        return stateList.collect(true);
    }

    public Serializable getStateSnapshot() {
        // Returns the live StateList, not a copy; later selection changes show up in the returned
        // object.
        return stateList;
    }

    public boolean restoreState(StateList stateList) {
        // With no items loaded the snapshot is ignored and false is returned, leaving the current
        // selection in place.
        if (items == null || items.isEmpty()) {
            return false;
        }
        this.stateList = stateList;
        selectionActive = true;
        // Reports a change from 0 to the restored count, whatever was selected before.
        selectionListener.onSelectionChanged(0, this.stateList.mSelected, OnMailItemSelectedListener.SelectionChangedReason.UNKNOWN, true);
        return true;
    }


    public void setItems(List<V> newDataCollection) {
        log.d("setMailMessages size = " + newDataCollection.size() + ", current mMailItems size = " + items.size());
        items = newDataCollection;
        // Must run after the new list is assigned so that selections of vanished items are dropped
        // before rows are rebound.
        removeMissingSelections();
        notifyDataSetChanged();
    }

    /**
     * Example: selected ids {a, b, c} and new items {a, c} remove b, the count goes from 3 to 2,
     * and the listener gets (3, 2); if every selected id is still present, no callback is made.
     */
    private void removeMissingSelections() {
        HashSet<String> itemsSet = new HashSet<String>();
        for (V item : items) {
            itemsSet.add(item.getId().toString());
        }
        int oldSelected = stateList.mSelected;
        final List<String> selectedIds = stateList.collect(true);
        for (String selectedId : selectedIds) {
            if (!itemsSet.contains(selectedId)) {
                stateList.remove(selectedId.toString());
            }
        }
        if (oldSelected != stateList.mSelected) {
            selectionListener.onSelectionChanged(oldSelected, stateList.mSelected, OnMailItemSelectedListener.SelectionChangedReason.UNKNOWN, true);
        }
    }

    public void toggleSelectAll() {
        // Lock set means a select-all is active, so the tap clears everything instead.
        if (isSelectionLocked()) {
            deselectAll();
        } else {
            selectAll();
        }
    }

    public void onSelectAllClicked() {
        // Clears only when a select-all is both active and requested; any other state selects all
        // and marks it requested.
        if (isSelectionLocked() && isSelectAllRequested()) {
            deselectAll();
        } else {
            selectAll();
            setSelectAllRequested(true);
        }
    }

    public void selectAll() {
        applyAllSelection(true);
    }

    public void deselectAll() {
        applyAllSelection(false);
        setSelectAllRequested(false);
    }

    private void applyAllSelection(boolean select) {
        int oldSelectionCount = stateList.mSelected;
        // The per-item selections made here use notify=false; the single rebind and callback below
        // report the whole change at once.
        selectAllItems(select);
        notifyDataSetChanged();
        selectionListener.onSelectionChanged(oldSelectionCount, stateList.mSelected, OnMailItemSelectedListener.SelectionChangedReason.SELECT_UNSELECT_ALL, true);
    }

    public void selectAllItems(boolean select) {
        // Selecting all sets the lock and deselecting all releases it; the deselect path empties
        // the StateList directly without checking isItemSelectable.
        setSelectionLocked(select);
        if (select) {
            for (V mailMessage : items) {
                if (isItemSelectable(mailMessage)) {
                    setItemSelected(mailMessage, select, false, OnMailItemSelectedListener.SelectionChangedReason.SELECT_UNSELECT_ALL);
                }
            }
        } else {
            stateList.clear();
        }
    }

    public void setItemSelected(final V item, final boolean selected, boolean notify, OnMailItemSelectedListener.SelectionChangedReason reason) {
        // Defaults invalidateOptionsMenu to true, so a notifying call rebinds the list as well as
        // informing the listener.
        setItemSelected(item, selected, notify, true, reason);
    }

    protected boolean isItemSelectable(V mailMessage) {
        // Subclasses can exclude items from select-all by overriding this.
        return true;
    }

    /**
     * A tap or long tap on a row closes the row whose quick actions are open.
     */
    protected void onItemInteraction() {
        refreshQuickActions();
    }

    public void setItemSelected(final V item, final boolean selected, boolean notify, final boolean invalidateOptionsMenu, OnMailItemSelectedListener.SelectionChangedReason reason) {
        // Items not in the current list, compared with equals, are ignored entirely: no state
        // change, callback or header refresh.
        if (items.contains(item)) {
            int oldSelectionCount = stateList.mSelected;

            stateList.select(item.getId().toString(), selected);

            int newSelectionCount = stateList.mSelected;

            // Deselecting the last selected item ends a select-all or restored-selection state.
            if (oldSelectionCount != 0 && newSelectionCount == 0 && isSelectionLocked()) {
                setSelectionLocked(false);
            }
            if (notify) {
                // The last listener argument is true only on the path that also rebinds every row.
                if (invalidateOptionsMenu) {
                    notifyDataSetChanged();
                    selectionListener.onSelectionChanged(oldSelectionCount, newSelectionCount, reason, true);
                } else {
                    selectionListener.onSelectionChanged(oldSelectionCount, newSelectionCount, reason, false);
                }
            }
            // Runs even when notify is false, so a header can still trigger a full rebind.
            refreshHeaderOnSelection(oldSelectionCount, newSelectionCount);
        }
    }

    protected OnMailItemSelectedListener getSelectionListener() {
        return selectionListener;
    }

    @Override
    public int getSelectedCount() {
        return stateList.mSelected;
    }

    public List<V> getSelectedItems() {
        List<V> selectedItems = new ArrayList<V>();
        for (V item : items) {
            if (stateList.isSelected(item.getId().toString())) {
                selectedItems.add(item);
            }
        }
        return selectedItems;
    }

    public void setMailbox(MarkListenerFactory mailbox) {
        this.mailbox = mailbox;
    }

    public MarkListenerFactory getMailbox() {
        return mailbox;
    }

    @Override
    public Context getContext() {
        return context;
    }

    public List<V> getItems() {
        return items;
    }

    private interface EntryMapper<T> {
        T mapEntry(Map.Entry<String, MailViewState> entry);
    }

    /**
     * Rebinds only when a header row exists and the count crosses between zero and non-zero; for
     * example 0 to 1 or 3 to 0 rebinds, 2 to 3 does not.
     */
    public void refreshHeaderOnSelection(int oldSelectionCount, int newSelectionCount) {
        if (findHeaderPosition() > -1) {
            if (oldSelectionCount == 0 || newSelectionCount == 0) {
                notifyDataSetChanged();
            }
        }
    }

    private int findHeaderPosition() {
        // Linear scan returning the first item the header matcher accepts.
        for (int i = 0; i < items.size(); i++) {
            V item = items.get(i);
            if (headerMatcher.isMatches(item)) {
                return i;
            }
        }
        return -1;
    }

    protected abstract ItemMatcher<V> createHeaderMatcher(HeaderInfo headerInfo);

    protected abstract T createItemHolder(ViewGroup parent, int viewType);

    /**
     * Passing null removes the header; the list is rebound either way.
     */
    public final void setHeaderInfo(final HeaderInfo headerInfo) {
        if (headerInfo == null) {
            headerMatcher = new NoMatchFilter<V>();
        } else {
            headerMatcher = createHeaderMatcher(headerInfo);
        }
        notifyDataSetChanged();
    }

    protected ItemMatcher<V> getHeaderMatcher() {
        return headerMatcher;
    }

    protected static class NoMatchFilter<T> implements ItemMatcher<T> {

        @Override
        public boolean isMatches(T item) {
            return false;
        }
    }

    static class MailViewState implements Serializable {

        private static final long serialVersionUID = -5445174656769432568L;
        boolean selected;
    }

    public static class StateList implements Serializable {
        private static final long serialVersionUID = 4266066081849642002L;
        /**
         * Entries stay after deselection with selected=false, so collect(false) returns ids that
         * were once selected and later cleared.
         */
        private final TreeMap<String, MailViewState> mStateMap = new TreeMap<String, MailViewState>();
        /**
         * Count of entries whose flag is true, kept in step by select, remove and clear rather
         * than recounted.
         */
        private int mSelected;

        public List<String> collect(boolean selected) {
            return mapEntries(new SelectedFilter(selected));
        }

        public int getSelectedCount() {
            return mSelected;
        }

        private <T> List<T> mapEntries(EntryMapper<T> mapper) {
            List<T> result = new ArrayList<T>();
            for (Map.Entry<String, MailViewState> entry : mStateMap.entrySet()) {
                T value = mapper.mapEntry(entry);
                // Null results are the mapper's way of dropping an entry.
                if (value != null) {
                    result.add(value);
                }
            }
            return result;
        }

        /**
         * Example: select("b", true) then select("a", true) gives a count of 2; select("a", false)
         * lowers it to 1; repeating the same value leaves the count unchanged.
         */
        public void select(String id, boolean selected) {
            MailViewState state = mStateMap.get(id);
            if (state == null) {
                state = new MailViewState();
            }
            if (state.selected != selected) {
                mSelected += selected ? 1 : -1;
            }

            state.selected = selected;
            mStateMap.put(id, state);
        }

        public MailViewState get(String id) {
            return mStateMap.get(id);
        }

        public void clear() {
            mStateMap.clear();
            mSelected = 0;
        }

        public MailViewState remove(String id) {
            MailViewState state = mStateMap.remove(id);
            if (state != null) {
                // Removing an unselected or unknown id leaves the count unchanged.
                mSelected += state.selected ? -1 : 0;
            }
            return state;
        }

        public boolean isSelected(String id) {
            MailViewState state = mStateMap.get(id);
            if (state == null) {
                return false;
            }
            return state.selected;
        }

        private class SelectedFilter implements EntryMapper<String> {
            private final boolean selected;

            public SelectedFilter(boolean selected) {
                this.selected = selected;
            }

            @Override
            public String mapEntry(Map.Entry<String, MailViewState> entry) {
                MailViewState state = entry.getValue();
                // Returns the id only when its flag equals the requested value; otherwise null,
                // which mapEntries skips.
                if (state.selected == selected) {
                    return entry.getKey();
                }
                return null;
            }
        }
    }

    public interface ItemMatcher<T> {
        boolean isMatches(T item);
    }
}
