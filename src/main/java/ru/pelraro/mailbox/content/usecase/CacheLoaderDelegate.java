package ru.pelraro.mailbox.content.usecase;

import ru.pelraro.mailbox.content.MailItemListState;

/**
 * Reads a list of R for a container id ID from the memory cache, for a repository.
 */
public interface CacheLoaderDelegate<ID, R> {

    /**
     * Content types whose change makes a new cache read worthwhile.
     */
    String[] getContentTypes();

    /**
     * Reads up to limit items of the container; allowMetaThreads lets meta threads be placed
     * among them. The result arrives on the main thread.
     */
    void load(ID containerId, boolean allowMetaThreads, int limit, Listener<R> listener);

    interface Listener<R> {
        void onLoaded(long unreadCount, R items, boolean hasMoreItems, MailItemListState state);
    }
}
