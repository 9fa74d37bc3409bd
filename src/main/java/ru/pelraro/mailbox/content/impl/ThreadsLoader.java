/*
 * Loads the thread representations of one folder, keyed by folder id, from the in-memory cache,
 * the server and the local database. Each of the three loaders adds a folder access check for that
 * folder before loading. refresh and getMore pair a SyncThreadsCommand with a
 * LoadThreadRepresentations database command and log an analytics event. refresh also estimates
 * the expected thread count by comparing the cached threads' message total with the folder's
 * message count, and asks the data manager to prefetch after syncing, while getMore only notifies
 * the content URI.
 */
package ru.pelraro.mailbox.content.impl;

import android.content.Context;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.LoadMailsCommandFactory;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.mailbox.cmd.CommandFuture;
import ru.pelraro.mailbox.cmd.ImmediateResultFuture;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.SyncMailItemsCommand;
import ru.pelraro.mailbox.cmd.SyncThreadsCommand;
import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.cmd.database.LoadThreadRepresentations;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.EntityManager;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.cache.CacheIndexField;
import ru.pelraro.mailbox.content.cache.IndexQuery;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "ThreadsLoader", logLevel = Level.D)
class ThreadsLoader extends BaseEntityManager<MailThreadRepresentation, Long> {

    private static final Log LOG = Log.getLog(ThreadsLoader.class);

    private final Context mContext;

    ThreadsLoader(CommonDataManager dataManager) {
        super(dataManager);
        mContext = dataManager.getApplicationContext();
    }

    @Override
    public EntityManager.BaseEntityLoader<CommandFuture<List<MailThreadRepresentation>>, ?> getFromCache(Long queryParam) throws AccessibilityException {
        return new FromCacheLoader<Long, MailThreadRepresentation, FromCacheLoader<Long, MailThreadRepresentation, ?>>(mContext, getDataManager(), queryParam) {

            // The folder being listed must pass an access check before the cache is read.
            @Override
            protected PendingAccessChecker addLoadAccessChecking(PendingAccessChecker checker) {
                return checker
                        .addPendingFolderAccessCheck(mQueryParam);
            }

            @Override
            protected CommandFuture<List<MailThreadRepresentation>> loadInternal() {
                final String login = getMailboxContext().getProfile().getLogin();
                // A synchronous query by folder and account capped at mLimit; unlike the thread
                // messages query, no folders are excluded.
                List<MailThreadRepresentation> cached = mManager.getCache().getMailThreadRepresentationCache()
                        .query(new IndexQuery.Builder(CacheIndexField.FOLDER, mQueryParam).and(CacheIndexField.ACCOUNT, login).limit(mLimit).build());
                return new ImmediateResultFuture<>(cached);
            }
        };
    }

    @Override
    public EntityManager.EntityLoader<Void, ?> refresh(Long mailbox) {
        return new RefreshLoader<Long, MailThreadRepresentation>(mContext, getDataManager(), mailbox) {

            @Override
            public int countOf() throws AccessibilityException {
                // Pending access checks run before any folder or cache data is read.
                getAccessChecker().executeChecks();
                // A folder unknown to the current account's folder cache makes countOf return -1.
                MailBoxFolder folder = getDataManager().getCache().getFoldersCache().getForCurrentAccount(mQueryParam);
                if (folder != null) {
                    int totalMessages = folder.getMessagesCount();
                    List<MailThreadRepresentation> threads;
                    try {
                        // Calls loadInternal directly on a fresh cache loader for the same folder,
                        // and reads the future at once. Any exception from building or reading it
                        // is treated as no cached threads.
                        threads = (List<MailThreadRepresentation>) ((FromCacheLoader<?, ?, ?>) ThreadsLoader.this.getFromCache(mQueryParam))
                                .loadInternal().get();
                    } catch (Exception e) {
                        threads = Collections.emptyList();
                    }
                    // cached threads do not cover all messages of the folder, so expect more threads
                    if (getMessagesInThreads(threads) < totalMessages) {
                        return threads.size() + 10;
                    }
                    return threads.size();
                }
                return -1;
            }

            @Override
            void onSyncCompleted(LoadMailsParams<Long> params, Command<?, ?> command) {
                // After a refresh sync the data manager prefetches for the params' container id.
                getDataManager().prefetchOnCheckNew(params.getContainerId());
            }

            @Analytics
            @Override
            SyncMailItemsCommand<?, ?, ?> createSyncCmd(LoadMailsParams<Long> params, RequestInitiator initiator) {
                // The factory builds a threads sync command. "Threads_Event" tagged
                // "ServerRequest_Update" is sent only when the context is not AnalyticsAware.
                SyncThreadsCommand command = LoadMailsCommandFactory.from(ThreadsLoader.this.mContext).withInitiator(initiator).threads(params);
                Context context = getContext();
                Map<String, String> map = new LinkedHashMap<>();
                map.put("Event", String.valueOf("ServerRequest_Update"));
                if (!(context instanceof AnalyticsAware)) {
                    AnalyticsTracker.from(context).trackEvent("Threads_Event", map);
                }
                return command;
            }

            @Override
            DatabaseCommand<LoadMailsParams<Long>, MailThreadRepresentation, Integer> createLocalCmd(LoadMailsParams<Long> params) {
                // Local reads of thread representations use the same params as the server sync.
                return new LoadThreadRepresentations(ThreadsLoader.this.mContext, params);
            }

            @Override
            protected PendingAccessChecker addLoadAccessChecking(PendingAccessChecker checker) {
                // Refresh applies the same folder access check as the cache loader.
                return checker
                        .addPendingFolderAccessCheck(mQueryParam);
            }
        };
    }

    @Override
    public EntityManager.BaseEntityLoader<Void, ?> getMore(Long mailbox, int newOffset) {
        return new GetMoreLoader<Long, MailThreadRepresentation>(mContext, getDataManager(), mailbox, newOffset) {

            @Override
            protected PendingAccessChecker addLoadAccessChecking(PendingAccessChecker checker) {
                // Fetching further pages of a folder also requires access to that folder.
                return checker
                        .addPendingFolderAccessCheck(mQueryParam);
            }

            @Override
            void onSyncCompleted(LoadMailsParams<Long> params, Command<?, ?> command) {
                // Observers of the account's thread representation URI are notified; unlike
                // refresh, no prefetch is started.
                getDataManager().notifyResourceChanged(MailThreadRepresentation.getContentUri(params.getAccount()));
            }

            @Analytics
            @Override
            SyncMailItemsCommand<?, ?, ?> createSyncCmd(LoadMailsParams<Long> params, RequestInitiator initiator) {
                SyncThreadsCommand command = LoadMailsCommandFactory.from(ThreadsLoader.this.mContext).withInitiator(initiator).threads(params);
                Context context = getContext();
                Map<String, String> map = new LinkedHashMap<>();
                // Same event as refresh, tagged "ServerRequest_GetMore".
                map.put("Event", String.valueOf("ServerRequest_GetMore"));
                if (!(context instanceof AnalyticsAware)) {
                    AnalyticsTracker.from(context).trackEvent("Threads_Event", map);
                }
                return command;
            }

            @Override
            DatabaseCommand<LoadMailsParams<Long>, MailThreadRepresentation, Integer> createLocalCmd(LoadMailsParams<Long> params) {
                return new LoadThreadRepresentations(ThreadsLoader.this.mContext, params);
            }
        };
    }

    @Override
    public String[] getContentTypes() {
        // A new array on each call: directory and item types for thread representations, plus the
        // folder directory type.
        return new String[]{
                "vnd.android.cursor.dir/vnd.com.my.mailbox.content.mail_thread_representation",
                "vnd.android.cursor.item/vnd.com.my.mailbox.content.mail_thread_representation",
                "vnd.android.cursor.dir/vnd.com.my.mailbox.content.folder"
        };
    }

    /**
     * Sums getMessagesCount over the threads; threads of 3, 1 and 5 messages give 9, and an empty
     * list gives 0.
     */
    private int getMessagesInThreads(List<MailThreadRepresentation> threads) {
        int count = 0;
        for (MailThreadRepresentation thread : threads) {
            count += thread.getMessagesCount();
        }
        return count;
    }
}
