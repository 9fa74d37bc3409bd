/*
 * In-memory cache backed by a HashMap keyed by ID, in which locking, unlocking and update do
 * nothing. getElements filters the values with a condition and sorts them by natural order. The
 * notification helpers forward change and invalidation events to a ResourceObservable. The
 * UriBuilder variants fire only when the mailbox context has a profile, while the Uri variants
 * always forward.
 */
package ru.pelraro.mailbox.content.impl;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.cache.Cache;

public class SimpleCacheImpl<T extends Comparable<T>, ID> implements Cache<T, ID> {

    /**
     * Predicate used by getElements to choose which cached values to return.
     */
    public interface SelectCondition<T> {
        boolean suits(T item);
    }

    /**
     * Lets a caller defer building the URI, which is built only when a profile is present.
     */
    public interface UriBuilder {
        Uri getUri();
    }

    /**
     * A put with an existing ID replaces the earlier value.
     */
    private Map<ID, T> mItems;
    private final ResourceObservable mResourceObservable;
    private final MailboxContext mContext;

    public SimpleCacheImpl(MailboxContext context, ResourceObservable resourceObservable) {
        mResourceObservable = resourceObservable;
        mContext = context;
        mItems = new HashMap<>();
    }

    private ResourceObservable getResourceObservable() {
        return mResourceObservable;
    }

    @Override
    public void lockNotification() {
        // nothing todo
    }

    @Override
    public void unLockNotification() {
        // nothing todo
    }

    @Override
    public void update(T message) {
    }

    @Override
    public void put(ID id, T t) {
        mItems.put(id, t);
    }

    @Override
    public T get(ID id) {
        return mItems.get(id);
    }

    @Override
    public void remove(ID id) {
        mItems.remove(id);
    }

    @Override
    public void clear() {
        mItems.clear();
    }

    @Override
    public int size() {
        return mItems.size();
    }

    /**
     * Returns the live map, so subclass changes act directly on the cache contents.
     */
    protected Map<ID, T> getItems() {
        return mItems;
    }

    public List<T> getElements(SimpleCacheImpl.SelectCondition<T> condition) {
        final List<T> result = new ArrayList<>();
        for (Map.Entry<ID, T> entry : mItems.entrySet()) {
            T element = entry.getValue();
            if (condition.suits(element)) {
                result.add(element);
            }
        }
        // Sorting by compareTo makes the result order independent of HashMap iteration order.
        Collections.sort(result);
        return result;
    }

    protected void notifyResourceChanged(final UriBuilder uriBuilder) {
        // Without a profile, the URI is never built and no notification is sent.
        if (mContext.getProfile() != null) {
            notifyResourceChanged(uriBuilder.getUri());
        }
    }

    protected void notifyResourceInvalidated(final UriBuilder uriBuilder) {
        if (mContext.getProfile() != null) {
            notifyResourceInvalidated(uriBuilder.getUri());
        }
    }

    protected void notifyResourceChanged(Uri uri) {
        getResourceObservable().notifyResourceChanged(uri);
    }

    protected void notifyResourceInvalidated(Uri uri) {
        getResourceObservable().notifyResourceInvalidated(uri);
    }

    public MailboxContext getContext() {
        return mContext;
    }
}
