/*
 * Loads the messages of one thread, keyed by its String id, from the in-memory cache, the server
 * and the local database. getFromCache queries the mail headers cache synchronously. refresh and
 * getMore build loaders that pair a SyncThreadMessagesCommand with a LoadThreadMessages database
 * command and log an analytics event when the sync command is created. After a refresh sync the
 * data manager is told the thread was loaded, and after a getMore sync only the message content
 * URI is announced as changed.
 */
package ru.pelraro.mailbox.content.impl;

import android.content.Context;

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
import ru.pelraro.mailbox.cmd.SyncThreadMessagesCommand;
import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.cmd.database.LoadThreadMessages;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.EntityManager;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.cache.CacheIndexField;
import ru.pelraro.mailbox.content.cache.IndexQuery;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "ThreadsMessagesLoader", logLevel = Level.D)
class ThreadMessagesLoader extends BaseEntityManager<MailMessage, String> {

    private static final Log LOG = Log.getLog(ThreadMessagesLoader.class);

    /**
     * Application context from the data manager; it is passed to the sync command factory and to
     * LoadThreadMessages.
     */
    private final Context mContext;

    ThreadMessagesLoader(CommonDataManager dataManager) {
        super(dataManager);
        mContext = dataManager.getApplicationContext();
    }

    @Override
    public EntityManager.BaseEntityLoader<CommandFuture<List<MailMessage>>, ?> getFromCache(String queryParam) throws AccessibilityException {
        return new FromCacheLoader<String, MailMessage, FromCacheLoader<String, MailMessage, ?>>(mContext, getDataManager(), queryParam) {
            @Override
            protected CommandFuture<List<MailMessage>> loadInternal() {
                // The login is read on every load, so the query always follows the account active
                // at that moment.
                final String login = getMailboxContext().getProfile().getLogin();
                // The list is computed on the calling thread and handed back already completed in
                // an ImmediateResultFuture. Headers must match both the thread id and the account.
                // Headers in folders 500002 (trash, per ThreadManagerImpl), 950 (spam) and two
                // further folder ids are dropped. The result is capped at mLimit entries.
                return new ImmediateResultFuture<>(mManager.getCache().getMailHeadersCache().query(new IndexQuery.Builder()
                                .and(CacheIndexField.THREAD, mQueryParam).and(CacheIndexField.ACCOUNT, login)
                                .andNot(CacheIndexField.FOLDER, 500002L)
                                .andNot(CacheIndexField.FOLDER, 950L)
                                .andNot(CacheIndexField.FOLDER, 500001L)
                                .andNot(CacheIndexField.FOLDER, 500009L)
                                .limit(mLimit).build()));
            }
        };
    }

    @Override
    public EntityManager.EntityLoader<Void, ?> refresh(String queryParam) {
        return new RefreshLoader<String, MailMessage>(mContext, getDataManager(), queryParam) {

            @Override
            public int countOf() throws AccessibilityException {
                // Pending access checks run first, so an AccessibilityException is thrown before
                // the thread is looked up.
                getAccessChecker().executeChecks();
                MailThread thread = getDataManager().getThread(getAccessCallBackHolder(), mQueryParam);
                // A missing thread gives -1, otherwise its actual message count, e.g. 7 for a
                // thread holding seven messages.
                return thread == null ? -1 : thread.getActualMessagesCount();
            }

            @Override
            void onSyncCompleted(LoadMailsParams<String> params, Command<?, ?> command) {
                // Refresh reports the synced container through onThreadLoaded, whereas getMore
                // below only sends a change notification.
                getDataManager().onThreadLoaded(params.getContainerId());
            }

            @Analytics
            @Override
            SyncMailItemsCommand<?, ?, ?> createSyncCmd(LoadMailsParams<String> params, RequestInitiator initiator) {
                // The factory builds the sync command with the caller's initiator. The
                // "MessageList_Event" analytics event tagged "ServerRequest_Update" is sent only
                // when the context is not AnalyticsAware, and the command is returned either way.
                SyncThreadMessagesCommand command = LoadMailsCommandFactory.from(ThreadMessagesLoader.this.mContext).withInitiator(initiator).messages(params);
                Context context = getContext();
                // LinkedHashMap keeps the event attributes in insertion order.
                Map<String, String> map = new LinkedHashMap<>();
                map.put("Event", String.valueOf("ServerRequest_Update"));
                if (!(context instanceof AnalyticsAware)) {
                    AnalyticsTracker.from(context).trackEvent("MessageList_Event", map);
                }
                return command;
            }

            @Override
            DatabaseCommand<LoadMailsParams<String>, MailMessage, Integer> createLocalCmd(LoadMailsParams<String> params) {
                // Local reads use the same params as the server sync, so both cover the same
                // thread window.
                return new LoadThreadMessages(ThreadMessagesLoader.this.mContext, params);
            }
        };
    }

    @Override
    public EntityManager.BaseEntityLoader<Void, ?> getMore(String queryParam, int newOffset) {
        return new GetMoreLoader<String, MailMessage>(mContext, getDataManager(), queryParam, newOffset) {

            @Override
            void onSyncCompleted(LoadMailsParams<String> params, Command<?, ?> command) {
                // Observers of the account's message content URI are notified so they can pick up
                // the newly fetched page.
                getDataManager().notifyResourceChanged(MailMessage.getContentUri(params.getAccount()));
            }

            @Analytics
            @Override
            SyncMailItemsCommand<?, ?, ?> createSyncCmd(LoadMailsParams<String> params, RequestInitiator initiator) {
                SyncThreadMessagesCommand command = LoadMailsCommandFactory.from(ThreadMessagesLoader.this.mContext).withInitiator(initiator).messages(params);
                Context context = getContext();
                Map<String, String> map = new LinkedHashMap<>();
                // Same event as refresh, tagged "ServerRequest_GetMore" so the two kinds of
                // request can be told apart.
                map.put("Event", String.valueOf("ServerRequest_GetMore"));
                if (!(context instanceof AnalyticsAware)) {
                    AnalyticsTracker.from(context).trackEvent("MessageList_Event", map);
                }
                return command;
            }

            @Override
            DatabaseCommand<LoadMailsParams<String>, MailMessage, Integer> createLocalCmd(LoadMailsParams<String> params) {
                return new LoadThreadMessages(ThreadMessagesLoader.this.mContext, params);
            }
        };
    }

    @Override
    public String[] getContentTypes() {
        // A new array on each call: directory and item types for mail messages, plus the folder
        // directory type.
        return new String[]{
                "vnd.android.cursor.dir/vnd.com.my.mailbox.content.mail_message",
                "vnd.android.cursor.item/vnd.com.my.mailbox.content.mail_message",
                "vnd.android.cursor.dir/vnd.com.my.mailbox.content.folder"
        };
    }
}
