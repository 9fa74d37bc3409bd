/*
 * Supplies the mail-list loaders for one folder, where a list item may be a message, a thread
 * representation or a meta thread. Cache reads gather all three kinds from the in-memory caches
 * and hand copies to MergeMailsCommand, run on the arbiter, which combines them under one limit.
 * Refresh and get-more loaders pair a server sync command with a MailsAndThreadsDbCmd for the
 * local database. The sync command is built by LoadMailsCommandFactory and reported to analytics.
 * isMetaThreadsAllowed is the single gate that decides, for the cache path and both database
 * commands alike, whether meta threads join the list.
 */
package ru.pelraro.mailbox.content.impl;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.LoadMailsCommandFactory;
import ru.pelraro.fragments.settings.ThreadPreferenceActivity;
import ru.pelraro.mailbox.arbiter.ArbiterProvider;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandFuture;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.MergeMailsCommand;
import ru.pelraro.mailbox.cmd.SyncMailItemsCommand;
import ru.pelraro.mailbox.cmd.SyncMailsCommand;
import ru.pelraro.mailbox.cmd.database.MailsAndThreadsDbCmd;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.EntityManager;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailListItem;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MetaThread;
import ru.pelraro.mailbox.content.cache.CacheIndexField;
import ru.pelraro.mailbox.content.cache.IndexQuery;

public class MailEntitiesLoader extends BaseEntityManager<MailListItem<?>, Long> {

    private final Context mContext;
    /**
     * When false, isMetaThreadsAllowed returns false for every folder, so no loader built here
     * includes meta threads.
     */
    private final boolean mMergeMetaThreads;

    /**
     * Meta-thread merging is on by default; the two-argument constructor lets a caller turn it
     * off.
     */
    public MailEntitiesLoader(CommonDataManager dataManager) {
        this(dataManager, true);
    }

    public MailEntitiesLoader(CommonDataManager dataManager, boolean mergeThreads) {
        super(dataManager);
        // Only the application context is kept, taken once from the data manager, and every loader
        // below is built with it.
        mContext = dataManager.getApplicationContext();
        mMergeMetaThreads = mergeThreads;
    }

    @Override
    public EntityManager.BaseEntityLoader<CommandFuture<List<MailListItem<?>>>, ?> getFromCache(Long param) {
        return new FromCacheLoader<Long, MailListItem<?>, FromCacheLoader<Long, MailListItem<?>, ?>>(mContext, getDataManager(), param) {

            @Override
            protected PendingAccessChecker addLoadAccessChecking(PendingAccessChecker checker) {
                // Queues a pending access check for the folder id passed to getFromCache.
                return checker.addPendingFolderAccessCheck(param);
            }

            @Override
            protected CommandFuture<List<MailListItem<?>>> loadInternal() {
                // The three cache results are copied into new lists, so MergeMailsCommand receives
                // lists owned by this call rather than the ones the caches returned. The same
                // mLimit that caps the header and thread reads is passed to the command for the
                // merged result.
                return new MergeMailsCommand(new MergeMailsCommand.MergeParams(new ArrayList<>(getMailMessages()), new ArrayList<>(getThreads()), new ArrayList<>(getMetaThreads()),  param, mLimit)).execute(ArbiterProvider.getArbiter(getContext()));
            }

            private List<MailThreadRepresentation> getThreads() {
                String login = getMailboxContext().getProfile().getLogin();
                // Thread representations are filtered by both folder and the profile's login, and
                // the query is capped at mLimit.
                return mManager.getCache().getMailThreadRepresentationCache().query(new IndexQuery.Builder(CacheIndexField.FOLDER, mQueryParam).and(CacheIndexField.ACCOUNT, login).limit(mLimit).build());
            }

            private List<MailMessage> getMailMessages() {
                // Headers are read by folder id and limit only, with no account filter in this
                // call.
                return mManager.getCache().getMailHeadersCache().getAll(mQueryParam, mLimit);
            }
            
            private List<MetaThread> getMetaThreads() {
                // Meta threads are neither filtered by folder nor limited: when allowed, the whole
                // meta-thread cache is passed on. Otherwise an empty immutable list is returned,
                // and the ArrayList copy in loadInternal turns it into a mutable one.
                if (isMetaThreadsAllowed(mQueryParam, getMailboxContext())) {
                    return mManager.getCache().getMetaThreadsCache().getAll();
                }
                return Collections.emptyList();
            }
        };
    }

    @Override
    public EntityManager.EntityLoader<Void, ?> refresh(Long param) {
        return new RefreshLoader<Long, MailListItem<?>>(mContext, getDataManager(), param) {
            
            @Override
            public int countOf() throws AccessibilityException {
                // Pending access checks run first, so an inaccessible folder throws
                // AccessibilityException instead of reporting a count.
                getAccessChecker().executeChecks();
                return getTotalCount(getAccessCallBackHolder(), mQueryParam);
            }
            
            // Returns the folder's message count, or -1 when getFolder finds no folder for the id.
            private int getTotalCount(AccessCallBackHolder cb, Long folderId) {
                MailBoxFolder folder = getDataManager().getFolder(cb, folderId);
                if (folder != null) {
                    return folder.getMessagesCount();
                }
                return -1;
            }
            
            @Override
            void onSyncCompleted(LoadMailsParams<Long> params, Command<?, ?> cmd) {
                // After a refresh sync the data manager is asked to prefetch for the synced
                // container, whereas get-more only sends a change notification.
                getDataManager().prefetchOnCheckNew(params.getContainerId());
            }

            @Override
            @Analytics
            SyncMailItemsCommand<?, ?, ?> createSyncCmd(LoadMailsParams<Long> loadParams, RequestInitiator initiator) {
                // Builds the server sync command with the given initiator; the analytics event
                // below is a side effect and does not change the returned command.
                SyncMailsCommand result = LoadMailsCommandFactory.from(MailEntitiesLoader.this.mContext).withInitiator(initiator).createSyncMailsCmd(loadParams);

                Context analyticContext = getContext();

                Map<String, String> subAttributes = new LinkedHashMap<>();
                subAttributes.put("Event", String.valueOf("ServerRequest_Update"));

                // The event is sent only when the loader's context is not AnalyticsAware, so an
                // AnalyticsAware context gets no event from here.
                if (!(analyticContext instanceof AnalyticsAware)) {
                    AnalyticsTracker.from(analyticContext).sendEvent("MessageList_Event", subAttributes);
                }

                return result;
            }

            @Override
            Command<?, ?> createLocalCmd(LoadMailsParams<Long> loadParams) {
                // The database command receives the same meta-thread decision as the cache path,
                // so refreshed and cached lists include meta threads under the same conditions.
                return new MailsAndThreadsDbCmd(MailEntitiesLoader.this.mContext, loadParams, isMetaThreadsAllowed(mQueryParam, getMailboxContext()));
            }

            @Override
            protected PendingAccessChecker addLoadAccessChecking(PendingAccessChecker checker) {
                return checker.addPendingFolderAccessCheck(mQueryParam);
            }
        };
    }

    @Override
    public EntityManager.BaseEntityLoader<Void, ?> getMore(Long param, int limit) {
        return new GetMoreLoader<Long, MailListItem<?>>(mContext, getDataManager(), param, limit) {

            @Override
            void onSyncCompleted(LoadMailsParams<Long> params, Command<?, ?> cmd) {
                // Get-more only notifies observers of the account's message content URI, with no
                // prefetch as in refresh.
                getDataManager().notifyResourceChanged(MailMessage.getContentUri(params.getAccount()));
            }

            @Override
            @Analytics
            SyncMailItemsCommand<?, ?, ?> createSyncCmd(LoadMailsParams<Long> loadParams, RequestInitiator initiator) {
                // Same sync command as refresh; only the analytics event value differs.
                SyncMailsCommand result = LoadMailsCommandFactory.from(MailEntitiesLoader.this.mContext).withInitiator(initiator).createSyncMailsCmd(loadParams);
                Context analyticContext = getContext();

                Map<String, String> subAttributes = new LinkedHashMap<>();
                subAttributes.put("Event", String.valueOf("ServerRequest_GetMore"));

                if (!(analyticContext instanceof AnalyticsAware)) {
                    AnalyticsTracker.from(analyticContext).sendEvent("MessageList_Event", subAttributes);
                }

                return result;
            }

            @Override
            Command<?, ?> createLocalCmd(LoadMailsParams<Long> loadParams) {
                return new MailsAndThreadsDbCmd(MailEntitiesLoader.this.mContext, loadParams, isMetaThreadsAllowed(mQueryParam, getMailboxContext()));
            }

            @Override
            protected PendingAccessChecker addLoadAccessChecking(PendingAccessChecker checker) {
                return checker.addPendingFolderAccessCheck(mQueryParam);
            }
        };
    }

    /**
     * All three conditions must hold: MailBoxFolder.isIncoming accepts the folder, merging was
     * enabled at construction, and the threads preference is on for the mailbox profile. Example:
     * for an incoming folder with mMergeMetaThreads false, the result is false and the preference
     * is never read, because && stops at the first false operand.
     */
    public boolean isMetaThreadsAllowed(long folderId, MailboxContext mailboxContext) {
        return MailBoxFolder.isIncoming(folderId) && mMergeMetaThreads && ThreadPreferenceActivity.isThreadsEnabled(mContext, mailboxContext.getProfile());
    }

    @Override
    public String[] getContentTypes() {
        // Returns the seven MIME types this manager declares, covering folders, messages, thread
        // representations and meta threads; a new array is built on each call.
        return new String[] {
                "vnd.android.cursor.dir/vnd.com.my.mailbox.content.folder",
                "vnd.android.cursor.dir/vnd.com.my.mailbox.content.mail_message",
                "vnd.android.cursor.item/vnd.com.my.mailbox.content.mail_message",
                "vnd.android.cursor.dir/vnd.com.my.mailbox.content.mail_thread_representation",
                "vnd.android.cursor.item/vnd.com.my.mailbox.content.mail_thread_representation",
                "vnd.android.cursor.dir/vnd.com.my.mailbox.content.meta_threads",
                "vnd.android.cursor.item/vnd.com.my.mailbox.content.meta_threads"
        };
    }
}
