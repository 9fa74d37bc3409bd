/*
 * Generic paged list loader over an `EntityRepository`. Every cache read sends a full snapshot to
 * the listener: server count, items, list state, the "more items" flag, the last refresh result
 * and the refreshing flag. `refresh` and `load` ask the repository to refresh the first page
 * through an attempting-task executor, and retry only while IMAP activation is not ready.
 * `loadMore` widens the cache window and re-reads the cache once the extra page arrives. Request
 * outcomes are mapped to a stored `RefreshResult` that is also sent immediately. Subclasses can
 * hook `onRequestCompleted` and `setOffset`.
 */
package ru.pelraro.mailbox.content.usecase;

import ru.pelraro.mailbox.content.AttemptingTask;
import ru.pelraro.mailbox.content.ContentObserver;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.EntityRepository;
import ru.pelraro.mailbox.content.HeaderEventError;
import ru.pelraro.mailbox.content.MailItemListState;
import ru.pelraro.mailbox.content.ObservableContent;
import ru.pelraro.mailbox.content.RefreshResult;

public class LoadItemsUseCase<ID, R> implements ContentObserver, UseCase<LoadItemsUseCase.Listener<R>> {

    private final ObservableContent mObservableContent;
    private final EntityRepository<ID, R> mRepository;
    /**
     * `mLimit` is the fixed page size. `mItemCount` is how many items each cache read asks for,
     * and it grows as more pages are requested.
     */
    private final int mLimit;
    private final ID mContainerId;
    private final AttemptingTask.Executor mTaskExecutor;
    private final boolean mIsMetaThreadAllowed;
    private int mItemCount;
    private DataManager.Callback<Listener<R>> mCallback;
    private boolean mIsRefreshing;
    /**
     * Starts as `SUCCESS` and is replayed with every cache snapshot, so a list re-read after a
     * change still carries the latest status.
     */
    private RefreshResult mLastRefreshResult = RefreshResult.SUCCESS;

    public LoadItemsUseCase(ObservableContent observableContent, int itemCount, ID id, boolean allowMetaThreads, EntityRepository<ID, R> repository) {
        mRepository = repository;
        mObservableContent = observableContent;
        mLimit = itemCount;
        mItemCount = itemCount;
        mContainerId = id;
        mIsMetaThreadAllowed = allowMetaThreads;
        mTaskExecutor = new AttemptingTask.Executor();
    }

    @Override
    public String[] getContentTypes() {
        return mRepository.getContentTypes();
    }

    @Override
    public void observe(DataManager.Callback<Listener<R>> callback) {
        // The callback is stored before subscribing and reading the cache, because both paths
        // dispatch through `mCallback`.
        mCallback = callback;

        mObservableContent.observe(this);

        loadFromCache();
    }

    @Override
    public void release() {
        // Pending attempting tasks are cancelled before unsubscribing from content changes.
        mTaskExecutor.cancelAllTasks();
        mObservableContent.release(this);
    }

    /**
     * Marks refreshing before the request starts. Both the success and the error paths clear the
     * flag, so every response ends the refreshing state.
     */
    public void refresh() {
        updateRefreshingState(true);
        requestItemsWithAttempts(true);
    }

    /**
     * Same request as `refresh`, but in the background and without toggling the refreshing flag
     * first. A response still sends a `false` refreshing state.
     */
    public void load() {
        requestItemsWithAttempts(false);
    }

    /**
     * Example: with `mLimit` 30 and `offset` 60, later cache reads ask for 90 items, and the
     * repository is asked for 30 items after the first 60.
     */
    public void loadMore(int offset) {
        mItemCount = mLimit + offset;
        loadMoreInternal(offset, mLimit);
    }

    private void requestItemsWithAttempts(final boolean foreground) {
        mTaskExecutor.runTask(new AttemptingTask.Action() {
            @Override
            public void doAction(final AttemptingTask task) {
                // Always refreshes only the first `mLimit` items, even after `loadMore` has
                // widened `mItemCount`.
                mRepository.refresh(mContainerId, mLimit, foreground, new EntityRepository.RequestListener() {
                    @Override
                    public void onSuccess() {
                        onRequestCompleted();
                        updateRefreshingState(false);
                        updateLastRefreshResult(RefreshResult.SUCCESS);
                    }

                    @Override
                    public void onError(HeaderEventError error, boolean isNetworkConnected) {
                        onRequestCompleted();
                        updateRefreshingState(false);
                        handleHeaderEventError(error, isNetworkConnected);
                        // Only this error retries the same task through `tryAgain`. Every other
                        // error ends the attempt after its result has been recorded.
                        if (error == HeaderEventError.IMAP_ACTIVATION_NOT_READY) {
                            task.tryAgain();
                        }
                    }
                });
            }
        });
    }

    private DataManager.HeaderEventListener handleRequestItemsResult(final AttemptingTask task) {
        return new DataManager.HeaderEventListener() {
            @Override
            public void onSuccess(long countOnServer) {
                onRequestCompleted();
                updateRefreshingState(false);
                updateLastRefreshResult(RefreshResult.SUCCESS);
            }

            @Override
            public void onError(HeaderEventError error, boolean isNetworkConnected) {
                onRequestCompleted();
                updateRefreshingState(false);
                handleHeaderEventError(error, isNetworkConnected);
                if (error == HeaderEventError.IMAP_ACTIVATION_NOT_READY) {
                    task.tryAgain();
                }
            }
        };
    }

    /**
     * Maps an error to the stored result. Activation-not-ready maps to in-progress.
     * `NOT_MODIFIED`, `CANCELED` and `NO_EXECUTED` count as success. With the network up, a
     * command error maps to can-retry and anything else to unexpected, except
     * `FOLDER_ACCESS_DENIED`, which leaves the previous result unchanged. With the network down,
     * the result is no-network.
     */
    private void handleHeaderEventError(HeaderEventError error, boolean isNetworkConnected) {
        if (error == HeaderEventError.IMAP_ACTIVATION_NOT_READY) {
            updateLastRefreshResult(RefreshResult.IMAP_ACTIVATION_IN_PROGRESS);
        } else if (error == HeaderEventError.NOT_MODIFIED || error == HeaderEventError.CANCELED || error == HeaderEventError.NO_EXECUTED) {
            updateLastRefreshResult(RefreshResult.SUCCESS);
        } else {
            if (isNetworkConnected) {
                if (error.isCommandError()) {
                    updateLastRefreshResult(RefreshResult.ERROR_CAN_RETRY);
                } else if (error != HeaderEventError.FOLDER_ACCESS_DENIED) {
                    updateLastRefreshResult(RefreshResult.ERROR_UNEXPECTED);
                }
            } else {
                updateLastRefreshResult(RefreshResult.ERROR_NO_NETWORK);
            }
        }

        // Decided separately from the mapping above. For example, `IMAP_ACTIVATION_NOT_READY`
        // while offline stores in-progress and still triggers `onRefreshFailed`, because the
        // offline check alone is enough.
        boolean shouldShowError = !isNetworkConnected || error == HeaderEventError.NULL || error == HeaderEventError.ERROR ||
                error == HeaderEventError.ERROR_RETRY_LIMIT_EXCEEDED;
        if (shouldShowError) {
            mCallback.handle(new DataManager.Call<Listener<R>>() {
                @Override
                public void call(Listener<R> callback) {
                    callback.onRefreshFailed();
                }
            });
        }
    }

    /**
     * Stores the value and sends it, so the immediate update and later cache snapshots agree.
     */
    private void updateLastRefreshResult(final RefreshResult refreshResult) {
        mLastRefreshResult = refreshResult;
        mCallback.handle(new DataManager.Call<Listener<R>>() {
            @Override
            public void call(Listener<R> callback) {
                callback.onUpdateLastRefreshResult(refreshResult);
            }
        });
    }

    private void updateRefreshingState(final boolean isRefreshing) {
        mIsRefreshing = isRefreshing;
        mCallback.handle(new DataManager.Call<Listener<R>>() {
            @Override
            public void call(Listener<R> callback) {
                callback.onUpdateRefreshState(isRefreshing);
            }
        });
    }

    /**
     * Does not touch the refreshing flag. On success it re-reads the cache with the widened window
     * before running the completion hook and recording success.
     */
    protected void loadMoreInternal(int actualCount, int delta) {
        mRepository.loadMore(mContainerId, actualCount, delta, new EntityRepository.RequestListener() {
            @Override
            public void onSuccess() {
                loadFromCache();
                onRequestCompleted();
                updateLastRefreshResult(RefreshResult.SUCCESS);
            }

            @Override
            public void onError(HeaderEventError error, boolean isNetworkConnected) {
                // `NOT_MODIFIED` means there is nothing new from the server, but the widened
                // window still needs a cache re-read. Every error, including this one, is then
                // mapped by `handleHeaderEventError`.
                if (error == HeaderEventError.NOT_MODIFIED) {
                    loadFromCache();
                    onRequestCompleted();
                }
                handleHeaderEventError(error, isNetworkConnected);
            }
        });
    }

    private DataManager.HeaderEventListener handleGetMoreResult() {
        return new DataManager.HeaderEventListener() {
            @Override
            public void onSuccess(long countOnServer) {
                loadFromCache();
                onRequestCompleted();
                updateLastRefreshResult(RefreshResult.SUCCESS);
            }

            @Override
            public void onError(HeaderEventError error, boolean isNetworkConnected) {
                if (error == HeaderEventError.NOT_MODIFIED) {
                    loadFromCache();
                    onRequestCompleted();
                }
                handleHeaderEventError(error, isNetworkConnected);
            }
        };
    }


    @Override
    public void onContentChanged() {
        loadFromCache();
    }

    /**
     * Reads `mItemCount` items for the container and passes the meta-thread flag through, so the
     * snapshot size follows the latest `loadMore` or `setOffset`.
     */
    private void loadFromCache() {
        mRepository.load(mContainerId, mIsMetaThreadAllowed, mItemCount, new EntityRepository.LoadListener<R>() {

            @Override
            public void onLoaded(final long countOnServer, final R items, final boolean hasMoreItems, final MailItemListState listState) {
                mCallback.handle(new DataManager.Call<Listener<R>>() {
                    @Override
                    public void call(Listener<R> callback) {
                        callback.onUpdateCounter(countOnServer);
                        callback.onUpdateList(items);
                        callback.onUpdateListState(listState);
                        callback.onUpdateKeepOnAppending(hasMoreItems);
                        // These two values come from fields rather than from the load, which keeps
                        // each snapshot consistent with the latest request outcome.
                        callback.onUpdateLastRefreshResult(mLastRefreshResult);
                        callback.onUpdateRefreshState(mIsRefreshing);
                    }
                });
            }
        });
    }

    private <L> DataManager.Callback<L> createCallback(final L listener) {
        return new DataManager.Callback<L>() {
            @Override
            public void handle(DataManager.Call<L> call) {
                call.call(listener);
            }
        };
    }

    /**
     * Same window arithmetic as `loadMore`, but without a server request. An `actualCount` of 60
     * with a page size of 30 makes later cache reads ask for 90 items.
     */
    protected void setOffset(int actualCount) {
        mItemCount = actualCount + mLimit;
    }

    /**
     * Called after every refresh response, success or error, and after a `loadMore` success or
     * `NOT_MODIFIED`. It does nothing here.
     */
    protected void onRequestCompleted() {}

    public interface Listener<R> {

        void onUpdateCounter(long counter);

        void onUpdateList(R data);

        void onUpdateListState(MailItemListState state);

        void onUpdateKeepOnAppending(boolean keepOnAppending);

        void onUpdateRefreshState(boolean refreshing);

        void onRefreshFailed();

        void onUpdateLastRefreshResult(RefreshResult refreshResult);
    }
}
