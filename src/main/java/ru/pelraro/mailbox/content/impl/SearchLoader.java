/*
 * Serves mail search results in three ways. getFromCache builds an index query from the search and
 * reads matching headers synchronously from the headers cache. refresh and getMore run a local
 * database search and a server search command through loaders. The completion handlers record the
 * local and server counts on the MailboxSearch held in the params, stop the performance traces,
 * and notify observers of the account's message URI so readers query again. After a successful
 * server search, an analytics event describing the search is sent.
 */
package ru.pelraro.mailbox.content.impl;

import android.content.Context;
import android.text.TextUtils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.LoadMailsCommandFactory;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.fragments.mailbox.PerformanceMonitor;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.FolderLoginParams;
import ru.pelraro.mailbox.cmd.BaseMailCommand;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.ImmediateResultFuture;
import ru.pelraro.mailbox.cmd.CommandFuture;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.SearchIndexVisitor;
import ru.pelraro.mailbox.cmd.SingleCompleteListener;
import ru.pelraro.mailbox.cmd.SyncMailItemsCommand;
import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.cmd.database.SearchLocalCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandWrapper;
import ru.pelraro.mailbox.cmd.server.LocalFirstCmd;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.EntityManager;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.cache.CacheIndexField;
import ru.pelraro.mailbox.content.cache.IndexField;
import ru.pelraro.mailbox.content.cache.IndexQuery;
import ru.pelraro.mailbox.content.cache.Query;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "SearchLoader", logLevel = Level.D)
class SearchLoader extends BaseEntityManager<MailMessage, MailboxSearch> {

    private final static Log LOG = Log.getLog(SearchLoader.class);
    private final Context mContext;

    SearchLoader(CommonDataManager dataManager) {
        super(dataManager);
        mContext = dataManager.getApplicationContext();
    }

    @Override
    public BaseEntityLoader<CommandFuture<List<MailMessage>>, ?> getFromCache(MailboxSearch searchQuery) throws AccessibilityException {
        return new FromCacheLoader<MailboxSearch, MailMessage, FromCacheLoader<MailboxSearch, MailMessage, ?>>(mContext, getDataManager(), searchQuery) {
            @Override
            protected CommandFuture<List<MailMessage>> loadInternal() throws AccessibilityException {
                String login = getMailboxContext().getProfile().getLogin();
                // The login is handed to the visitor, which turns the search object into an index
                // query for that account.
                IndexQuery.Builder qBuilder = mQueryParam.acceptVisitor(new SearchIndexVisitor(login)).toBuilder();
                // Exclusions for locked folders are added before the limit and the build.
                appendRestrictedFolderParams(qBuilder);
                IndexQuery query = qBuilder.limit(mLimit).build();
                // A query with only the minimal parameters returns an empty list instead of
                // querying the headers cache.
                List<MailMessage> headers = isQueryConfigured(query) ? mManager.getCache().getMailHeadersCache().query(query) : Collections.<MailMessage>emptyList();
                return new ImmediateResultFuture<>(headers);
            }

            private void appendRestrictedFolderParams(IndexQuery.Builder qBuilder) throws AccessibilityException {
                // Any AccessibilityException from reading folders propagates out of loadInternal.
                final List<MailBoxFolder> folders = getDataManager().getRealFolders(getAccessCallBackHolder());
                MailboxContext mailboxContext = getDataManager().getMailboxContext();
                for (MailBoxFolder folder : folders) {
                    FolderLoginParams folderLogin = mailboxContext.getFolderLogin(folder.getId());
                    // A restricted folder is excluded unless a folder login exists with a non-empty
                    // login value.
                    if (folder.isAccessRestricted()
                            && (folderLogin == null || TextUtils.isEmpty(folderLogin.getLogin()))) {
                        // One exclusion is added per locked folder; folders without access
                        // restriction are never excluded.
                        qBuilder.andNot(CacheIndexField.FOLDER, folder.getId());
                    }
                }
            }

            private boolean isQueryConfigured(Query<IndexField<?, ?>> query) {
                // A single AND parameter or a single AND-NOT parameter alone does not count as
                // configured, but any OR or OR-NOT parameter does; for example, one AND plus one
                // AND-NOT yields false and an empty result.
                return query.getAndParams().size() > 1
                        || query.getOrParams().size() > 0
                        || query.getOrNotParams().size() > 0
                        || query.getAndNotParams().size() > 1;
            }
        };
    }

    @Override
    public EntityManager.EntityLoader<Void, ?> refresh(MailboxSearch param) {
        return new RefreshLoader<MailboxSearch, MailMessage>(mContext, getDataManager(), param) {
            @Override
            public int countOf() throws AccessibilityException {
                // Access checks run first and may throw before any count is returned.
                getAccessChecker().executeChecks();
                if (mQueryParam.getServerItemsCount() == 0 && mQueryParam.getLoadedItemsCount() > 0) {
                    // no server count yet: report the locally loaded count plus a margin of 10
                    return mQueryParam.getLoadedItemsCount() + 10;
                }

                // The loaded-count fallback above takes precedence, so -1 is returned only when
                // nothing was loaded locally and the search is not initialized; for example, 25
                // loaded and a server count of 0 returns 35.
                if (!mQueryParam.isInitialized()) {
                    return -1;
                }

                return mQueryParam.getServerItemsCount();
            }

            @Override
            <V> void onLocalCmdCompleted(LoadMailsParams<MailboxSearch> params, V result) {
                // The result is cast to the local command's response type without a check.
                localSearchCompleted(params, (AsyncDbHandler.CommonResponse<MailMessage, Integer>) result);
            }

            @Override
            void onSyncCompleted(LoadMailsParams<MailboxSearch> params, Command<?, ?> command) {
                syncCmdCompleted(params, command);
            }

            @Override
            SyncMailItemsCommand<?, ?, ?> createSyncCmd(LoadMailsParams<MailboxSearch> params, RequestInitiator requestInitiator) {
                // Both loaders build the server command through the same factory call with the
                // given initiator.
                return LoadMailsCommandFactory.from(mContext).withInitiator(requestInitiator).createSearchCommand(params);
            }

            @Override
            DatabaseCommand<LoadMailsParams<MailboxSearch>, MailMessage, Integer> createLocalCmd(LoadMailsParams<MailboxSearch> params) {
                return new SearchLocalCommand(mContext, params);
            }
        };
    }

    @Override
    public BaseEntityLoader<Void, ?> getMore(MailboxSearch query, int offset) {
        // Loads a further page starting at offset, with the same completion handling and commands
        // as refresh.
        return new SearchGetMoreLoader(mContext, getDataManager(), query, offset) {
            @Override
            <V> void onLocalCmdCompleted(LoadMailsParams<MailboxSearch> params, V result) {
                localSearchCompleted(params, (AsyncDbHandler.CommonResponse<MailMessage, Integer>) result);
            }

            @Override
            void onSyncCompleted(LoadMailsParams<MailboxSearch> params, Command<?, ?> command) {
                syncCmdCompleted(params, command);
            }

            @Override
            SyncMailItemsCommand<?, ?, ?> createSyncCmd(LoadMailsParams<MailboxSearch> params, RequestInitiator requestInitiator) {
                return LoadMailsCommandFactory.from(mContext).withInitiator(requestInitiator).createSearchCommand(params);
            }

            @Override
            DatabaseCommand<LoadMailsParams<MailboxSearch>, MailMessage, Integer> createLocalCmd(LoadMailsParams<MailboxSearch> params) {
                return new SearchLocalCommand(mContext, params);
            }
        };
    }

    @Override
    public String[] getContentTypes() {
        // Covers both the directory and the single-item mail message content types.
        return new String[]{
                "vnd.android.cursor.dir/vnd.com.my.mailbox.content.mail_message",
                "vnd.android.cursor.item/vnd.com.my.mailbox.content.mail_message"
        };
    }

    private void syncCmdCompleted(LoadMailsParams<MailboxSearch> params, Command<?, ?> command) {
        // On success, the command data is expected to be a ResultCheckNewHolder whose first item
        // is the MailboxSearch returned by the server.
        if (command.getResult() instanceof CommandStatus.OK) {
            MailboxSearch result = (MailboxSearch) ((BaseMailCommand.ResultCheckNewHolder) ((CommandStatus.OK) command.getResult()).getData()).getItems().get(0);
            // Copies the server count into the search object held by the params, which countOf
            // later reads.
            params.getContainerId().setServerItemsCount(result.getServerItemsCount());
            new SearchResultAnalytic(result).send(mContext);
        } else {
            // On failure, only a debug log is written; the stored server count is left unchanged.
            LOG.d("cmd : " + command + " reuslt : " + command.getResult());
        }
        // The trace is stopped and observers are notified whether the command succeeded or not.
        PerformanceMonitor.getInstance(mContext).getSearchServerTrace().stop();
        getDataManager().notifyResourceChanged(MailMessage.getContentUri(params.getAccount()));
    }

    private void localSearchCompleted(LoadMailsParams<MailboxSearch> params, AsyncDbHandler.CommonResponse<MailMessage, Integer> result) {
        if (!result.isFailed()) {
            // The loaded count is stored only on success, and countOf uses it as a fallback while
            // no server count exists.
            params.getContainerId().setLoadedItemsCount(result.getCount());
        }
        PerformanceMonitor.getInstance(mContext).getSearchLocalTrace().stop();
        getDataManager().notifyResourceChanged(MailMessage.getContentUri(params.getAccount()));
    }

    /**
     * Sends one analytics event describing a finished server search and whether it returned
     * anything.
     */
    private static class SearchResultAnalytic extends SearchAnalyticBase {
        private final MailboxSearch mMailboxSearch;

        public SearchResultAnalytic(MailboxSearch mailboxSearch) {
            mMailboxSearch = mailboxSearch;
        }

        @Analytics
        public void send(final Context context) {
            // LinkedHashMap keeps the keys in insertion order for the logged event.
            final Map<String, String> params = new LinkedHashMap<>();

            params.put("result", String.valueOf(hasResult()));
            params.put("tab", String.valueOf(getTab()));
            params.put("unread", String.valueOf(getUnread()));
            params.put("attach", String.valueOf(getAttach()));
            params.put("date", String.valueOf(getDate()));
            params.put("folder", String.valueOf(getFolder()));
            params.put("category", String.valueOf(getCategory()));

            // The event is logged only when the context is not AnalyticsAware.
            if (!(context instanceof AnalyticsAware)) {
                AnalyticsTracker.from(context).logEvent("Search_Result", params);
            }
        }

        @Override
        protected MailboxSearch getMailboxSearch() {
            return mMailboxSearch;
        }
    }

    /**
     * Submits a local-first pair of a database search and a wrapped server search for one page at
     * the given offset.
     */
    static abstract class SearchGetMoreLoader extends AsyncLoader<MailboxSearch, MailMessage, SearchGetMoreLoader> {
        private final int mOffset;

        public SearchGetMoreLoader(Context context, CommonDataManager mManager, MailboxSearch queryParam, int offset) {
            super(context, mManager, queryParam);
            mOffset = offset;
        }

        @Override
        protected Void loadInternal() {
            MailboxProfile profile = getMailboxContext().getProfile();
            // The offset and the loader's limit define the page requested from both the database
            // and the server.
            LoadMailsParams<MailboxSearch> params = new LoadMailsParams<>(getMailboxContext(), mQueryParam, mOffset, mLimit);
            CommandWrapper commandWrapper = new CommandWrapper<>(getContext(), getMailboxContext(), createSyncCmd(params, mRequestInitiator));
            mManager.submitRequest(new LocalFirstCmd(createLocalCmd(params), commandWrapper), createAuthCompletedListener(profile, commandWrapper, params), new SingleCompleteListener() {
                @Override
                public <T> void onSingleComplete(Command<?, T> command, T result) {
                    // Only a database command that was not cancelled and did not fail reaches
                    // onLocalCmdCompleted; other completions are ignored by this listener.
                    if (!command.isCancelled() && command instanceof DatabaseCommand) {
                        boolean failed = ((AsyncDbHandler.CommonResponse) result).isFailed();
                        if (!failed) {
                            onLocalCmdCompleted(params, result);
                        }
                    }
                }
            });
            // Returns nothing; results arrive later through the completion callbacks.
            return null;
        }

        abstract <V> void onLocalCmdCompleted(LoadMailsParams<MailboxSearch> params, V result);
    }
}
