/*
 * Sets out asynchronous entity storage keyed by an ID. load hands data, a last-updated time, a
 * more-items flag and a list state to a LoadListener. refresh and loadMore report only success or
 * an error to a RequestListener.
 */
package ru.pelraro.mailbox.content;

public interface EntityRepository<ID, R> {

    void load(ID id, boolean resetEventCounter, int limit, LoadListener<R> listener);

    void refresh(ID id, int limit, boolean doCleanup, RequestListener listener);

    void loadMore(ID id, int currentEntityCount, int limit, RequestListener listener);

    String[] getContentTypes();

    interface LoadListener<R> {
        void onLoaded(long lastUpdated, R data, boolean hasMoreItems, MailItemListState state);
    }

    interface RequestListener {
        void onSuccess();

        /**
         * Errors still carry the more-items flag, so callers can update paging state on failure.
         */
        void onError(HeaderEventError error, boolean hasMoreItems);
    }
}
