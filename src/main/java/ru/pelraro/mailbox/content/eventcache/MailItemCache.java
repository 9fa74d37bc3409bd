/*
 * Caches the state pushed by LoadItemsUseCase for items of type R: the server counter, the items,
 * whether more can be appended, the last refresh result, the refreshing flag and the list state.
 * Each value lives in its own CacheField, so the wrapper from createCachedListener forwards a
 * callback only when that value changed. onRefreshFailed passes straight through and is not
 * cached. notifyOfCachedData replays the stored values in a fixed order to a newly attached
 * listener, and clear resets all six fields.
 */
package ru.pelraro.mailbox.content.eventcache;

import ru.pelraro.mailbox.content.MailItemListState;
import ru.pelraro.mailbox.content.RefreshResult;
import ru.pelraro.mailbox.content.eventcache.descriptor.FieldDescriptor;
import ru.pelraro.mailbox.content.usecase.LoadItemsUseCase;
import ru.pelraro.mailbox.content.usecase.LoadItemsUseCase.Listener;
import ru.pelraro.util.log.Log;

/**
 * How R is hashed, compared and copied is decided entirely by the FieldDescriptor passed to the
 * constructor.
 */
public class MailItemCache<R> implements EventDataCache<LoadItemsUseCase.Listener<R>> {

    private final CacheField<Long, LoadItemsUseCase.Listener<R>> mCounterOnServer =
            new CacheField<Long, LoadItemsUseCase.Listener<R>>(
                    "counter on server",
                    new Updater<Long, LoadItemsUseCase.Listener<R>>() {
                        @Override
                        public void update(LoadItemsUseCase.Listener<R> listener, Long count) {
                            listener.onUpdateCounter(count);
                        }
                    });

    /**
     * Assigned in the constructor rather than inline because its descriptor comes from the caller;
     * the other five fields use BaseFieldDescriptor.
     */
    private final CacheField<R, LoadItemsUseCase.Listener<R>> mItems;

    private final CacheField<Boolean, LoadItemsUseCase.Listener<R>> mHasMoreItem =
            new CacheField<Boolean, LoadItemsUseCase.Listener<R>>("keep on appending",
                    new Updater<Boolean, LoadItemsUseCase.Listener<R>>() {
                        @Override
                        public void update(LoadItemsUseCase.Listener<R> listener, Boolean keepOnAppend) {
                            listener.onUpdateKeepOnAppending(keepOnAppend);
                        }
                    });

    private final CacheField<RefreshResult, LoadItemsUseCase.Listener<R>> mRefreshResult =
            new CacheField<RefreshResult, LoadItemsUseCase.Listener<R>>("refresh result",
                    new Updater<RefreshResult, LoadItemsUseCase.Listener<R>>() {
                        @Override
                        public void update(LoadItemsUseCase.Listener<R> listener, RefreshResult result) {
                            listener.onUpdateLastRefreshResult(result);
                        }
                    });

    /**
     * Like mHasMoreItem, this stores a Boolean boxed from the primitive callback argument.
     */
    private final CacheField<Boolean, LoadItemsUseCase.Listener<R>> mIsRefreshing =
            new CacheField<Boolean, LoadItemsUseCase.Listener<R>>("refreshing state",
                    new Updater<Boolean, LoadItemsUseCase.Listener<R>>() {
                        @Override
                        public void update(LoadItemsUseCase.Listener<R> listener, Boolean isRefreshing) {
                            listener.onUpdateRefreshState(isRefreshing);
                        }
                    });

    private final CacheField<MailItemListState, LoadItemsUseCase.Listener<R>> mListState =
            new CacheField<MailItemListState, LoadItemsUseCase.Listener<R>>("mail list state",
                    new Updater<MailItemListState, LoadItemsUseCase.Listener<R>>() {
                        @Override
                        public void update(LoadItemsUseCase.Listener<R> listener, MailItemListState value) {
                            listener.onUpdateListState(value);
                        }
                    });

    public MailItemCache(FieldDescriptor<R> descriptor) {
        mItems = new CacheField<R, LoadItemsUseCase.Listener<R>>("mail items", descriptor,
                new Updater<R, Listener<R>>() {
                    @Override
                    public void update(Listener<R> listener, R items) {
                        listener.onUpdateList(items);
                    }
                });
    }

    @Override
    public Listener<R> createCachedListener(final Log log, final Listener<R> listener) {
        return new LoadItemsUseCase.Listener<R>() {
            @Override
            public void onUpdateCounter(long counterOnServer) {
                // The long counter is boxed to Long to fit mCounterOnServer.
                mCounterOnServer.update(log, listener, counterOnServer);
            }

            @Override
            public void onUpdateList(R list) {
                mItems.update(log, listener, list);
            }

            @Override
            public void onUpdateListState(MailItemListState listState) {
                mListState.update(log, listener, listState);
            }

            @Override
            public void onUpdateKeepOnAppending(boolean hasMoreItem) {
                mHasMoreItem.update(log, listener, hasMoreItem);
            }

            @Override
            public void onUpdateLastRefreshResult(RefreshResult refreshResult) {
                mRefreshResult.update(log, listener, refreshResult);
            }

            @Override
            public void onUpdateRefreshState(boolean isRefreshStart) {
                mIsRefreshing.update(log, listener, isRefreshStart);
            }

            // A refresh failure is treated as an event, not state. It is neither stored nor
            // deduplicated, so each call reaches the wrapped listener and a listener attached
            // later never hears of it.
            @Override
            public void onRefreshFailed() {
                listener.onRefreshFailed();
            }
        };
    }

    /**
     * Fields not set since construction or the last clear are skipped, so a new listener may
     * receive only some of the six callbacks. The replay order is counter, items, has-more,
     * refresh result, refreshing, list state, which differs from the order the wrapper declares
     * its callbacks.
     */
    @Override
    public void notifyOfCachedData(Log log, Listener<R> listener) {
        mCounterOnServer.updateCached(log, listener);
        mItems.updateCached(log, listener);
        mHasMoreItem.updateCached(log, listener);
        mRefreshResult.updateCached(log, listener);
        mIsRefreshing.updateCached(log, listener);
        mListState.updateCached(log, listener);
    }

    /**
     * After clear, the first value each field receives is forwarded even if it equals the value
     * held before clearing.
     */
    @Override
    public void clear(Log log) {
        mCounterOnServer.clear(log);
        mItems.clear(log);
        mHasMoreItem.clear(log);
        mRefreshResult.clear(log);
        mIsRefreshing.clear(log);
        mListState.clear(log);
    }
}
