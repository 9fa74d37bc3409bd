package ru.pelraro.mailbox.content.pushfilters;

import org.apache.commons.collections4.Predicate;
import org.apache.commons.collections4.Transformer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A loaded snapshot of the push filters: the group filters (one per type), the item filters and
 * the id of the last local filter change, up to which changes may be committed.
 */
public class FilterAccessor implements Serializable {

    private static final long serialVersionUID = -8071945512467285034L;

    /**
     * Maps an item filter to the id of the item it filters (for folders, the folder id).
     */
    public static final Transformer<PushFilterEntity, Long> CONVERTER_FILTERS_TO_ITEM_ID = new Transformer<PushFilterEntity, Long>() {
        @Override
        public Long transform(PushFilterEntity filter) {
            return filter.getItemId();
        }
    };

    private final List<PushGroupFilterEntity> mGroups;
    private final List<PushFilterEntity> mItems;
    private final long mLastActionId;

    public FilterAccessor(List<PushGroupFilterEntity> groups, List<PushFilterEntity> items, long lastActionId) {
        mGroups = groups;
        mItems = items;
        mLastActionId = lastActionId;
    }

    public long getLastActionId() {
        return mLastActionId;
    }

    /**
     * Item filters of the given type, in load order.
     */
    public List<PushFilterEntity> get(PushFilter.Type type) {
        List<PushFilterEntity> result = new ArrayList<>();
        for (PushFilterEntity item : mItems) {
            if (item.getFilterType() == type) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * The group filter of the type; a missing one counts as switched on, the default for a new
     * group.
     */
    public PushGroupFilterEntity getGroupFilter(PushFilter.Type type) {
        for (PushGroupFilterEntity group : mGroups) {
            if (group.getFilterType() == type) {
                return group;
            }
        }
        return new PushGroupFilterEntity(type, true);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FilterAccessor that = (FilterAccessor) o;
        return mLastActionId == that.mLastActionId && Objects.equals(mGroups, that.mGroups)
                && Objects.equals(mItems, that.mItems);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mGroups, mItems, mLastActionId);
    }

    /**
     * Item filters of one account in the given state.
     */
    public static class PushFilterByParams implements Predicate<PushFilterEntity> {

        private final String mAccount;
        private final boolean mState;

        public PushFilterByParams(String account, boolean state) {
            mAccount = account;
            mState = state;
        }

        @Override
        public boolean evaluate(PushFilterEntity filter) {
            return filter.getState() == mState && Objects.equals(mAccount, filter.getAccount());
        }
    }
}
