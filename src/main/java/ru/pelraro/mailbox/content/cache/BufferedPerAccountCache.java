/*
 * Adds two lookups to the buffered cache: a sorted list of items for each account string, and a
 * map from account plus own id to item. Both are kept in step inside `putInternal`,
 * `removeInternal` and `updateInternal`, which run when buffered operations commit. Both are
 * cleared together with the base cache. Reads for the current account use the profile login as the
 * account string.
 */
package ru.pelraro.mailbox.content.cache;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.ResourceObservable;
import ru.pelraro.utils.datastructures.SortedList;

public abstract class BufferedPerAccountCache<T extends Comparable<T>, ID, OwnId> extends BufferedCacheImpl<T, ID> {

    /**
     * Maps each account string to that account's items, in the order `SortedList` keeps them.
     */
    private final Map<String, SortedList<T>> mTree;
    private final Map<CacheKey<OwnId>, T> mKeyMap;

    public BufferedPerAccountCache(MailboxContext context, ResourceObservable factory) {
        super(context, factory);
        mTree = new HashMap<>();
        mKeyMap = new HashMap<>();
    }

    @Override
    public void putInternal(ID id, T t) {
        // An id that is already cached is ignored, so a repeated put neither duplicates nor
        // replaces the item.
        if (get(id) == null) {
            String account = getAccount(t);
            SortedList<T> sortedList = mTree.get(account);
            if (sortedList == null) {
                sortedList = new SortedList<>();
                mTree.put(account, sortedList);
            }
            sortedList.add(t);
            mKeyMap.put(new CacheKey<OwnId>(account, getOwnId(t)), t);
            super.putInternal(id, t);
        }
    }

    @Override
    protected void removeInternal(ID id) {
        T t = get(id);
        if (t != null) {
            SortedList<T> sortedList = mTree.get(getAccount(t));
            if (sortedList != null) {
                sortedList.remove(t);
            }
            mKeyMap.remove(new CacheKey<>(getAccount(t), getOwnId(t)));
        }
        // The base entry is removed even when the item was not found.
        super.removeInternal(id);
    }

    @Override
    protected void updateInternal(T newValue) {
        // Removing and then re-adding the entry under its generated id places the new value afresh
        // in the sorted list and the key map.
        super.updateInternal(newValue);
        removeInternal(getGeneratedId(newValue));
        putInternal(getGeneratedId(newValue), newValue);
    }

    @Override
    public void clear() {
        mTree.clear();
        mKeyMap.clear();
        super.clear();
    }

    /**
     * Returns a read-only view of the current login's list, or an empty list when no profile is
     * set or that login holds no items.
     */
    public List<T> getAll() {
        MailboxProfile profile = getContext().getProfile();
        if (profile == null) {
            return Collections.<T>emptyList();
        }
        String login = profile.getLogin();
        SortedList<T> list = mTree.get(login);
        return list != null ? Collections.<T>unmodifiableList(list) : Collections.<T>emptyList();
    }

    @Nullable
    public T getForCurrentAccount(OwnId ownId) {
        MailboxProfile profile = getContext().getProfile();
        return profile == null ? null : get(ownId, profile.getLogin());
    }

    public T get(OwnId ownId, String account) {
        return mKeyMap.get(new CacheKey<>(account, ownId));
    }

    protected boolean hasItem(String account, OwnId ownId) {
        return mKeyMap.containsKey(new CacheKey<>(account, ownId));
    }

    /**
     * `getAll` and `getForCurrentAccount` find items only if this returns the same string as the
     * profile login.
     */
    protected abstract String getAccount(@NonNull T t);

    protected abstract ID getGeneratedId(@NonNull T t);

    protected abstract OwnId getOwnId(@NonNull T t);

    private static class CacheKey<ID> {

        private final String mAccount;
        private final ID mId;

        /**
         * Both account and id must be non-null, because `equals` and `hashCode` call methods on
         * them.
         */
        CacheKey(@NonNull String account, ID id) {
            mAccount = account;
            mId = id;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            CacheKey cacheKey = (CacheKey) o;
            return mAccount.equals(cacheKey.mAccount) && mId.equals(cacheKey.mId);
        }

        @Override
        public int hashCode() {
            int result = mAccount.hashCode();
            result = 31 * result + mId.hashCode();
            return result;
        }
    }
}
