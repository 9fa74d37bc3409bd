/*
 * Loads plain message lists for a folder, without threads or meta threads. A cache read copies the
 * cached headers into an already completed future, so no command runs. Refresh and get-more
 * loaders pair a server sync command from LoadMailsCommandFactory with a LoadMails database
 * command. Both report an analytics event when the context is not AnalyticsAware. Refresh
 * prefetches after syncing, while get-more only sends a content change notification.
 */
package ru.pelraro.mailbox.content.impl;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.LoadMailsCommandFactory;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandFuture;
import ru.pelraro.mailbox.cmd.ImmediateResultFuture;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.SyncMessagesCommand;
import ru.pelraro.mailbox.cmd.SyncMailItemsCommand;
import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.cmd.database.LoadMails;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.EntityManager;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "MessagesLoader")
class MessagesLoader extends BaseEntityManager<MailMessage, Long> {

    private static final Log LOG = Log.getLog(MessagesLoader.class);
    private Context mContext;

    MessagesLoader(CommonDataManager dataManager) {
        super(dataManager);
        // The application context from the data manager is kept once and reused by every loader
        // this class builds.
        mContext = dataManager.getApplicationContext();
    }

    @Override
    public EntityManager.BaseEntityLoader<CommandFuture<List<MailMessage>>, ?> getFromCache(Long param) throws AccessibilityException {
        return new FromCacheLoader<Long, MailMessage, FromCacheLoader<Long, MailMessage, ?>>(mContext, getDataManager(), param) {

            @Override
            protected PendingAccessChecker addLoadAccessChecking(PendingAccessChecker checker) {
                // Queues a pending access check for the folder id passed to getFromCache.
                return checker.addPendingFolderAccessCheck(param);
            }

            @Override
            protected CommandFuture<List<MailMessage>> loadInternal() {
                // The cached headers are copied into a new list and wrapped in an
                // ImmediateResultFuture, so the result is ready as soon as it is returned.
                return new ImmediateResultFuture<List<MailMessage>>(new ArrayList<>(mManager.getCache().getMailHeadersCache().getAll(mQueryParam, mLimit)));
            }
        };
    }

    @Override
    public EntityManager.EntityLoader<Void, ?> refresh(Long param) {
        return new RefreshLoader<Long, MailMessage>(mContext, getDataManager(), param) {
            @Override
            public int countOf() throws AccessibilityException {
                // Access checks run before counting, so an inaccessible folder throws
                // AccessibilityException rather than returning a count.
                getAccessChecker().executeChecks();
                // Delegates to the outer class's getTotalCount, so -1 is returned when the folder
                // is not found.
                return MessagesLoader.this.getTotalCount(getAccessCallBackHolder(), mQueryParam);
            }

            @Override
            void onSyncCompleted(LoadMailsParams<Long> params, Command<?, ?> cmd) {
                // After a refresh sync the data manager prefetches for the synced container.
                getDataManager().prefetchOnCheckNew(params.getContainerId());
            }

            @Override
            @Analytics
            SyncMailItemsCommand<?, ?, ?> createSyncCmd(LoadMailsParams<Long> loadParams, RequestInitiator initiator) {
                // Builds a message sync command rather than the mail-and-thread sync used by
                // MailEntitiesLoader.
                SyncMessagesCommand result = LoadMailsCommandFactory.from(MessagesLoader.this.mContext).withInitiator(initiator).createSyncMessagesCmd(loadParams);

                Context analyticContext = getContext();

                Map<String, String> subAttributes = new LinkedHashMap<>();
                subAttributes.put("Event", String.valueOf("ServerRequest_Update"));

                // The event is sent only for a context that is not AnalyticsAware.
                if (!(analyticContext instanceof AnalyticsAware)) {
                    AnalyticsTracker.from(analyticContext).sendEvent("MessageList_Event", subAttributes);
                }

                return result;
            }

            @Override
            DatabaseCommand<LoadMailsParams<Long>, MailMessage, Integer> createLocalCmd(LoadMailsParams<Long> loadParams) {
                // The local command loads messages only, with no meta-thread option.
                return new LoadMails(MessagesLoader.this.mContext, loadParams);
            }

            @Override
            protected PendingAccessChecker addLoadAccessChecking(PendingAccessChecker checker) {
                return checker.addPendingFolderAccessCheck(mQueryParam);
            }
        };
    }

    @Override
    public EntityManager.BaseEntityLoader<Void, ?> getMore(Long param, int limit) {
        return new GetMoreLoader<Long, MailMessage>(mContext, getDataManager(), param, limit) {
            @Override
            void onSyncCompleted(LoadMailsParams<Long> params, Command<?, ?> cmd) {
                // Get-more notifies observers of the account's message content URI instead of
                // prefetching.
                getDataManager().notifyResourceChanged(MailMessage.getContentUri(params.getAccount()));
            }

            @Override
            @Analytics
            SyncMailItemsCommand<?, ?, ?> createSyncCmd(LoadMailsParams<Long> loadParams, RequestInitiator initiator) {
                SyncMessagesCommand result = LoadMailsCommandFactory.from(MessagesLoader.this.mContext).withInitiator(initiator).createSyncMessagesCmd(loadParams);
                Context analyticContext = getContext();

                Map<String, String> subAttributes = new LinkedHashMap<>();
                // Same event name as refresh, with ServerRequest_GetMore as the value, so the two
                // requests can be told apart.
                subAttributes.put("Event", String.valueOf("ServerRequest_GetMore"));

                if (!(analyticContext instanceof AnalyticsAware)) {
                    AnalyticsTracker.from(analyticContext).sendEvent("MessageList_Event", subAttributes);
                }

                return result;
            }

            @Override
            DatabaseCommand<LoadMailsParams<Long>, MailMessage, Integer> createLocalCmd(LoadMailsParams<Long> loadParams) {
                return new LoadMails(MessagesLoader.this.mContext, loadParams);
            }

            @Override
            protected PendingAccessChecker addLoadAccessChecking(PendingAccessChecker checker) {
                return checker.addPendingFolderAccessCheck(mQueryParam);
            }
        };
    }

    @Override
    public String[] getContentTypes() {
        // Returns three MIME types, for folders and messages only, with no thread types; a new
        // array is built on each call.
        return new String[] { "vnd.android.cursor.dir/vnd.com.my.mailbox.content.mail_message", "vnd.android.cursor.item/vnd.com.my.mailbox.content.mail_message", "vnd.android.cursor.dir/vnd.com.my.mailbox.content.folder" };
    }

    /**
     * Returns the folder's message count, or -1 when the data manager has no folder for the id.
     */
    private int getTotalCount(AccessCallBackHolder cb, Long folderId) {
        MailBoxFolder folder = getDataManager().getFolder(cb, folderId);
        if (folder != null) {
            return folder.getMessagesCount();
        }
        return -1;
    }
}
