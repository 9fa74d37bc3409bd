/*
 * Provides the advertising side of the mail client. It builds trackers that record banner actions
 * or follow tracking links, remembers screen visits, and builds a loader that refreshes ads from
 * local storage and from the server. All trackers made by one instance share a single-thread
 * executor and an executor selector, both created in the constructor, so their background commands
 * run one at a time in submission order. Screen visit and show decisions are left to the Screen
 * value, which is given a private preferences file. The refresh loader reports each accepted
 * banner, and each error, to one optional listener.
 */
package ru.pelraro.mailbox.content.impl;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.arbiter.ArbiterProvider;
import ru.pelraro.mailbox.arbiter.NamedThreadFactory;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandCallback;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.mailbox.cmd.CommandFuture;
import ru.pelraro.mailbox.cmd.ImmediateResultFuture;
import ru.pelraro.mailbox.cmd.LinkRedirectCommand;
import ru.pelraro.mailbox.cmd.ServerCommandParams;
import ru.pelraro.mailbox.cmd.SyncAdvertisingCommand;
import ru.pelraro.mailbox.cmd.ThreadSchedulers;
import ru.pelraro.mailbox.cmd.database.AdvertisingContentInfo;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.cmd.server.ServerAdsContent;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.AdsLinkTracker;
import ru.pelraro.mailbox.content.AdsManager;
import ru.pelraro.mailbox.content.AdsStatistic;
import ru.pelraro.mailbox.content.AdsTracker;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingContent;
import ru.pelraro.mailbox.content.AdvertisingParameters;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.EntityManager;
import ru.pelraro.mailbox.content.SimpleCallback;
import ru.pelraro.mailbox.content.EmptyCallback;
import ru.pelraro.utils.safeutils.ActivityResolver;

public class AdsManagerImpl implements AdsManager {

    /**
     * Name of the private preferences file that the Screen values read and write through
     * visitScreen and shouldShowAds.
     */
    private static final String SHARED_PREFERENCES_NAME = "ads_manager_shared";

    /**
     * Cache lifetime in milliseconds: 60 * 60 * 1000 = 3,600,000, which is one hour.
     */
    private static final int ADVERTISING_CACHE_EXPIRED_TIMEOUT = 60 * 60 * 1000;

    private final CommonDataManager mDataManager;
    /**
     * One worker thread shared by every tracker this manager creates, so commands submitted from
     * several trackers queue behind each other.
     */
    private final ExecutorService mTrackerExecutor;
    /**
     * Handed to each tracker command when it executes. It wraps the arbiter for single commands.
     */
    private final CommandExecutors mExecutorSelector;

    /**
     * The data manager must be assigned first, because getAppContext reads it and the selector on
     * the next lines is built from that context.
     */
    public AdsManagerImpl(DefaultDataManagerImpl dataManager) {
        mDataManager = dataManager;
        mTrackerExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory("AdsTracker"));
        mExecutorSelector = new AdsTrackerExecutorSelector(ArbiterProvider.getArbiter(getAppContext()));
    }

    @Override
    public AdsTracker<? extends AdsTracker<?>> tracker(Advertising.Location contentType) {
        return new AdsTrackerImpl(getAppContext(), mDataManager, contentType, mTrackerExecutor, mExecutorSelector);
    }

    @Override
    public AdsTracker<? extends AdsTracker<?>> cardTracker(Advertising.Location contentType) {
        return new AdsCardTrackerImpl(getAppContext(), mDataManager, contentType, mTrackerExecutor, mExecutorSelector);
    }

    @Override
    public AdsTracker<? extends AdsTracker<?>> tracker(List<AdsStatistic> statistic) {
        // Builds a tracker that sends the tracking URLs of the given statistics instead of
        // inserting statistic records.
        return new AdsTrackerStat(getAppContext(), mDataManager, mTrackerExecutor, mExecutorSelector, statistic);
    }

    @Override
    public AdsLinkTracker tracker(String trackingLink) {
        // Each call makes a new link tracker for one link, and it runs its redirect command on the
        // shared tracker thread.
        return new AdsLinkTrackerImpl(getAppContext(), trackingLink, mTrackerExecutor, mExecutorSelector);
    }

    /**
     * Every context handed to trackers, loaders and the preferences lookup is taken from the data
     * manager here.
     */
    protected Context getAppContext() {
        return mDataManager.getApplicationContext();
    }

    @Override
    public void visitScreen(Screen screenId) {
        screenId.visited(getAdsSharedPreferences());
    }

    /**
     * The decision is left to the screen value, which gets the banner content and the same
     * preferences file that visitScreen writes to.
     */
    @Override
    public boolean shouldShowAds(Screen screenId, BannersContent bannersContent) {
        return screenId.shouldShow(getAdsSharedPreferences(), bannersContent);
    }

    private SharedPreferences getAdsSharedPreferences() {
        return getAppContext().getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The returned loader never reads a cache: its load yields an already completed future holding
     * an empty list.
     */
    @Override
    public EntityManager.BaseEntityLoader<CommandFuture<List<AdvertisingContent<?>>>, ?> getFromCache(AdvertisingContentInfo params) throws AccessibilityException {
        return new BaseEntityManager.FromCacheLoader<AdvertisingContentInfo, AdvertisingContent<?>, BaseEntityManager.FromCacheLoader<AdvertisingContentInfo, AdvertisingContent<?>, ?>>(getAppContext(), mDataManager, params) {
            @Override
            protected CommandFuture<List<AdvertisingContent<?>>> loadInternal() {
                return new ImmediateResultFuture<List<AdvertisingContent<?>>>(Collections.<AdvertisingContent<?>>emptyList());
            }
        };
    }

    /**
     * Each call builds a new RefreshAds, so a listener set on one loader is not shared with
     * another.
     */
    @Override
    public AdsLoader<Void, ?> refresh(final AdvertisingContentInfo params) {
        return new RefreshAds(getAppContext(), mDataManager, params);
    }

    /**
     * Paging is not offered for ads, so callers get UnsupportedOperationException.
     */
    @Override
    public EntityManager.EntityLoader<Void, ?> getMore(final AdvertisingContentInfo params, int size) {
        throw new UnsupportedOperationException("Not supported");
    }

    /**
     * No content types are declared, and an empty array is returned rather than null.
     */
    @Override
    public String[] getContentTypes() {
        return new String[0];
    }

    /**
     * Loader that refreshes ads only when they are enabled in settings. It reports accepted
     * banners and errors to the single listener set through withSingleCommandCompleteListener, and
     * load itself returns nothing.
     */
    private static class RefreshAds extends ActionBuilderImpl<RefreshAds> implements AdsLoader<Void, RefreshAds> {

        private final AdvertisingContentInfo mParams;
        private final CommonDataManager mDataManager;
        /**
         * Optional: it stays null until a listener is set, and every report checks for null first.
         */
        private AdsLoadListener mSingleCommandCallback;

        public RefreshAds(Context context, CommonDataManager dataManager, AdvertisingContentInfo params) {
            super(context, dataManager);
            mParams = params;
            mDataManager = dataManager;
        }

        /**
         * Like limit, withCompleteCallback and resetNewEmailsCounter, this builder step ignores
         * its argument and only returns this for chaining.
         */
        @Override
        public RefreshAds requestInitiator(RequestInitiator initiator) {
            return this;
        }

        @Override
        public RefreshAds limit(int size) {
            return this;
        }

        @Override
        public RefreshAds withCompleteCallback(DataManager.Callback<DataManager.HeaderEventListener> cmdCompleteListener) {
            return this;
        }

        @Override
        public RefreshAds resetNewEmailsCounter(boolean needResetCounter) {
            return this;
        }

        @Override
        public RefreshAds withSingleCommandCompleteListener(final AdsLoadListener listener) {
            mSingleCommandCallback = listener;
            return this;

        }

        /**
         * Issues the parameter request, which can lead to a local ads load, and then the server
         * ads request. Both answer through the same listener, so a caller may receive a local
         * banner, a server banner, errors, or nothing. With ads disabled no request is made at
         * all.
         */
        @Override
        public Void load() throws AccessibilityException {
            if (isAdvertisingEnabled()) {
                loadAdsParameters();
                loadServerAds();
            }
            return null;
        }

        /**
         * Fixed to MANUAL, whatever was passed to requestInitiator.
         */
        @Override
        public RequestInitiator getRequestInitiator() {
            return RequestInitiator.MANUAL;
        }

        /**
         * Always 0, because this loader keeps no count.
         */
        @Override
        public int countOf() throws AccessibilityException {
            return 0;
        }

        /**
         * Asks the data manager for the stored ad parameters. It goes on to load local ads only
         * when the last refresh is within the cache lifetime.
         */
        private void loadAdsParameters() {
            mDataManager.getAdsParameters(new SimpleCallback<DataManager.GetAdsParametersListener>() {
                @Override
                protected DataManager.GetAdsParametersListener getCallHandler() {
                    return new DataManager.GetAdsParametersListener() {
                        @Override
                        public void onCompleted(AdvertisingParameters adsParameters) {
                            // Missing parameters count as expired, so a null result stops the
                            // chain here.
                            if (!isAdvertisingCacheExpired(adsParameters)) {
                                loadLocalAds();
                            }
                        }
                    };
                }
            });
        }

        /**
         * Local content is reported only if it passes the folder check. A rejected banner produces
         * no call to the listener, while a load failure is reported as an error.
         */
        private void loadLocalAds() {
            mDataManager.loadLocalAds(mParams, new SimpleCallback<DataManager.LoadLocalAdsListener>() {
                @Override
                protected DataManager.LoadLocalAdsListener getCallHandler() {
                    return new DataManager.LoadLocalAdsListener() {
                        @Override
                        public void onSuccess(AdvertisingContent<?> content) {
                            if (isRefreshAllowed(content)) {
                                onSingleSuccess(content);
                            }
                        }

                        @Override
                        public void onError() {
                            onSingleError();
                        }
                    };
                }
            });
        }

        /**
         * Server content must pass three checks before it is reported: parameters not expired,
         * folder allowed for banners, and foreground update allowed.
         */
        private void loadServerAds() {
            mDataManager.loadServerAds(mParams, new SimpleCallback<DataManager.LoadServerAdsListener>() {
                @Override
                protected DataManager.LoadServerAdsListener getCallHandler() {
                    return new DataManager.LoadServerAdsListener() {
                        @Override
                        public void onSuccess(ServerAdsContent content) {
                            // Takes only the first server content. An empty collection reports
                            // nothing, like a banner that is not available.
                            if (!content.getAdvertisingContents().iterator().hasNext()) {
                                return;
                            }
                            // Only this first element of the server collection is examined; the
                            // cast narrows it to advertising content.
                            AdvertisingContent<?> serverBanner = (AdvertisingContent<?>) content.getAdvertisingContents().iterator().next();
                            // The checks short-circuit from left to right, so the banner casts
                            // inside the later checks run only for fresh parameters. For example,
                            // an interstitial with its last refresh 10 minutes ago passes all
                            // three. A banner with foreground reload disabled fails the last check
                            // and is dropped without any report.
                            boolean newBannerAvailable = !isAdvertisingCacheExpired(content.getParameters())
                                    && isRefreshAllowed(serverBanner)
                                    && isForegroundUpdateAllowed(serverBanner);

                            if (newBannerAvailable) {
                                onSingleSuccess(serverBanner);
                            }
                        }

                        @Override
                        public void onError() {
                            onSingleError();
                        }
                    };
                }
            });
        }

        private void onSingleSuccess(AdvertisingContent<?> content) {
            if (mSingleCommandCallback != null) {
                mSingleCommandCallback.onSuccess(content);
            }
        }

        private void onSingleError() {
            if (mSingleCommandCallback != null) {
                mSingleCommandCallback.onError();
            }
        }

        /**
         * Content that is not BANNERS is always allowed. Banners are allowed only when their
         * settings permit the folder currently open in the data manager.
         */
        private boolean isRefreshAllowed(AdvertisingContent<?> serverBanner) {
            return serverBanner.getType() != Advertising.Type.BANNERS
                    || isCurrentFolderAdsAllowed((BannersContent) serverBanner);
        }

        /**
         * INTERSTITIAL always passes, BANNERS pass only with foreground reload enabled in their
         * settings, and any other type fails.
         */
        private boolean isForegroundUpdateAllowed(AdvertisingContent<?> newBanner) {
            return newBanner.getType() == Advertising.Type.INTERSTITIAL
                    || (newBanner.getType() == Advertising.Type.BANNERS
                    && (((BannersContent) newBanner).getSettings().isForegroundReloadEnabled()));
        }

        private boolean isCurrentFolderAdsAllowed(BannersContent newBanner) {
            return newBanner.getSettings().isFolderAllowed(mDataManager.getCurrentFolderId());
        }

        /**
         * Null parameters are treated as expired.
         */
        private boolean isAdvertisingCacheExpired(AdvertisingParameters params) {
            return params == null || isAdvertisingCacheExpired(params.getLastRefresh());
        }

        /**
         * Expired means strictly more than an hour since lastRefresh. For example, a refresh 30
         * minutes ago gives 1,800,000 ms and is not expired; exactly 3,600,000 ms is still not
         * expired; 3,600,001 ms is expired. A last refresh in the future gives a negative delta
         * and counts as fresh.
         */
        private boolean isAdvertisingCacheExpired(long lastRefresh) {
            long timeDelta = System.currentTimeMillis() - lastRefresh;
            return timeDelta > ADVERTISING_CACHE_EXPIRED_TIMEOUT;
        }

        /**
         * The setting is read on every load, so a change applies to the next refresh.
         */
        private boolean isAdvertisingEnabled() {
            return BaseSettingsActivity.isAdsEnabled(getContext());
        }
    }

    /**
     * Selector used for all tracker commands. Group commands get a new ServerCommandParams on each
     * request, and single commands go to the arbiter-backed selector for the given login.
     */
    private static class AdsTrackerExecutorSelector implements CommandExecutors {
        private CommandExecutors mBaseSelector;

        private AdsTrackerExecutorSelector(CommandExecutors baseSelector) {
            mBaseSelector = baseSelector;
        }

        @Override
        public CommandExecutor getCommandGroupExecutor() {
            return new ServerCommandParams();
        }

        @Override
        public CommandExecutor getSingleCommandExecutor(String mailboxLogin) {
            return mBaseSelector.getSingleCommandExecutor(mailboxLogin);
        }
    }

    /**
     * Shared base of the banner and statistic trackers. It holds the tracker thread, the selector
     * and an optional completion listener, and lets subclasses submit commands to run in the
     * background.
     */
    public abstract static class AbstractAdsTrackerImpl<T extends AbstractAdsTrackerImpl<?>> extends ActionBuilderImpl<T> implements AdsTracker<T> {

        private final ExecutorService mTrackerExecutor;
        private final CommandExecutors mExecutorSelector;

        @Nullable
        private DataManager.Callback<DataManager.OnCompleteListener> mCmdCompleteListener;

        public AbstractAdsTrackerImpl(Context context, CommonDataManager dataManager, ExecutorService trackerExecutor, CommandExecutors executorSelector) {
            super(context, dataManager);
            mTrackerExecutor = trackerExecutor;
            mExecutorSelector = executorSelector;
        }

        /**
         * Queues a sync command on the tracker thread and returns at once. The sync result is not
         * passed to the completion listener.
         */
        @Override
        public T requestSync() {
            executeTrackerCommand(new SyncAdvertisingCommand(getContext()));
            return thisImpl();
        }

        /**
         * Commands run on the shared single thread, so commands from all trackers of one manager
         * run in the order they were submitted. This method does not wait for the result.
         */
        protected void executeTrackerCommand(final Command command) {
            mTrackerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    command.execute(mExecutorSelector);
                }
            });
        }

        /**
         * Replaces any earlier listener, so only the last one set is used by later calls.
         */
        @Override
        public T withCompleteListener(DataManager.Callback<DataManager.OnCompleteListener> cmdCompleteListener) {
            mCmdCompleteListener = cmdCompleteListener;
            return thisImpl();
        }

        /**
         * Returns the listener set by the caller, or a no-op callback when none was set.
         */
        @NonNull
        protected DataManager.Callback<DataManager.OnCompleteListener> getCmdCompleteListener() {
            return mCmdCompleteListener != null ? mCmdCompleteListener : new EmptyCallback<>();
        }

    }

    /**
     * Opens a banner's tracking link. It asks for the redirect target in the background and then,
     * on the main thread, starts an activity for the redirect or, failing that, for the given
     * package.
     */
    private static class AdsLinkTrackerImpl implements AdsLinkTracker {

        private final Context mContext;
        private final String mTrackingLink;
        private final ExecutorService mTrackerExecutor;
        private final CommandExecutors mExecutorSelector;

        public AdsLinkTrackerImpl(Context context, String trackingLink, ExecutorService service, CommandExecutors executorSelector) {
            mContext = context;
            mTrackingLink = trackingLink;
            mTrackerExecutor = service;
            mExecutorSelector = executorSelector;
        }

        /**
         * Returns immediately. The redirect command runs on the tracker thread, and its completion
         * is observed on the main thread, where the intent is started.
         */
        @Override
        public AdsLinkTracker open(final String packageName) {
            final LinkRedirectCommand linkCmd = new LinkRedirectCommand(mContext, mTrackingLink);
            mTrackerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    linkCmd.execute(mExecutorSelector).observe(ThreadSchedulers.mainThread(), new CommandCallback<Object>() {
                        @Override
                        public void onComplete() {
                            onCommandComplete(linkCmd, packageName);
                        }
                    });
                }
            });
            return this;
        }

        /**
         * A redirect is used only when the command status is OK and its data is a non-null link.
         * Any other outcome, including an error status, falls back to opening by package name.
         */
        private void onCommandComplete(LinkRedirectCommand cmd, String packageName) {
            CommandStatus methodResult = (CommandStatus) cmd.getResult();
            if (CommandStatusHelper.statusOK(methodResult)) {
                String redirectLink = (String) methodResult.getData();
                if (redirectLink != null) {
                    onBannerTrackingRedirectSuccess(redirectLink);
                    return;
                }
            }
            onBannerTrackingRedirectFailed(packageName);
        }

        /**
         * Builds an intent from the redirect link with PlayMarketIntentCreator and starts it if
         * some activity can handle it.
         */
        private void onBannerTrackingRedirectSuccess(String redirectLink) {
            startIntent(new PlayMarketIntentCreator(mContext).createIntentFromUri(redirectLink));
        }

        /**
         * The fallback intent is tried first, and the error event is sent afterwards whether or
         * not an activity was started.
         */
        @Analytics
        private void onBannerTrackingRedirectFailed(String packageName) {
            startIntent(new PlayMarketIntentCreator(mContext).createIntentFromPackage(packageName));
            Context context = getContext();
            Map<String, String> params = new LinkedHashMap<>();
            params.put("Error", String.valueOf("TrackingRedirectFailed"));
            // The event is sent here only when the context is not AnalyticsAware.
            if (!(context instanceof AnalyticsAware)) {
                AnalyticsTracker.from(context).sendEvent("MessageList_Banner_Error", params);
            }
        }

        /**
         * The activity is started only after at least one activity resolves, which avoids
         * ActivityNotFoundException. When the query yields no activities, or falls back to the
         * empty default list, nothing happens.
         */
        private void startIntent(Intent intent) {
            List<?> resolveInfos = (List<?>) ActivityResolver.from(mContext).queryIntentActivities(intent, 0)
                    .withDefault(new ArrayList<>()).call();
            if (!resolveInfos.isEmpty()) {
                mContext.startActivity(intent);
            }
        }

        protected Context getContext() {
            return mContext;
        }
    }
}
