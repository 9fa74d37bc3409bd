/*
 * Defines the application's start-up steps and the fixed order in which getSteps returns them. A
 * step either implements SetUpStep and does its own registration and side effects, or extends
 * BaseClassSetUp. In the second case setUp registers what create returns under the type given to
 * the constructor, often an interface rather than the created class. Steps pass state on through
 * the MailApplication they receive: its locator, its lifecycle handler and setters such as
 * setAppUpgraded. Some steps also attach listeners to activity lifecycle or configuration updates,
 * and these keep acting after start.
 */
package ru.pelraro;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.List;

import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.BaseAnalyticsLogger;
import ru.pelraro.appwall.AppWallController;
import ru.pelraro.appwall.MyTargetAdsManager;
import ru.pelraro.beta.BetaStateKeeper;
import ru.pelraro.config.ConfigFactory;
import ru.pelraro.config.ConfigurationStorages;
import ru.pelraro.config.ConfigurationRepository;
import ru.pelraro.filemanager.thumbsource.MediaStoreThumbnails;
import ru.pelraro.fragments.mailbox.ActionsFactory;
import ru.pelraro.fragments.mailbox.PerformanceMonitor;
import ru.pelraro.fragments.mailbox.ViewFactory;
import ru.pelraro.fragments.mailbox.WebViewClientFactoryImpl;
import ru.pelraro.fragments.mailbox.newmail.filepicker.PickerPresenterFactory;
import ru.pelraro.fragments.tutorial.TutorialManager;
import ru.pelraro.mailapp.AppConfig;
import ru.pelraro.mailapp.navigation.AutogenTokenProvider;
import ru.pelraro.mailapp.navigation.ClickerTokenProvider;
import ru.pelraro.mailapp.navigation.MailAppNavigator;
import ru.pelraro.mailapp.navigation.Navigator;
import ru.pelraro.mailapp.promohighlight.HighlightStore;
import ru.pelraro.mailapp.promohighlight.PromoHighlightStore;
import ru.pelraro.mailapp.subscription.EmptySubscriptionManager;
import ru.pelraro.mailapp.subscription.SubscriptionInfo;
import ru.pelraro.mailbox.arbiter.ArbiterProvider;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.mailbox.cmd.ThreadSchedulers;
import ru.pelraro.mailbox.cmd.CommandExecutorHolder;
import ru.pelraro.mailbox.content.PermissionAccess;
import ru.pelraro.mailbox.content.event.EventFactory;
import ru.pelraro.mailbox.content.event.EventFactoryImpl;
import ru.pelraro.mailbox.content.impl.AppSettingsSync;
import ru.pelraro.mailbox.content.impl.InitializedDataManager;
import ru.pelraro.mailbox.content.plates.StorageProviderImpl;
import ru.pelraro.mailbox.content.update.service.ShrinkAlarmReceiver;
import ru.pelraro.util.AnalyticsEventLogger;
import ru.pelraro.util.BetaStateProvider;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.push.PushMessagesTransport;
import ru.pelraro.util.push.PushUpdater;
import ru.pelraro.util.scheduling.JobDispatcher;
import ru.pelraro.utils.TimeUtils;
import ru.pelraro.utils.lifecycle.ActivityLifecycleHandler;
import ru.pelraro.utils.lifecycle.StackedActivityLifecycleHandler;

/**
 * The application's start: the steps that create its services and register them in the locator.
 * A step may locate only what an earlier step registered, so the order of the list matters.
 */
class SetUpFactory {

    /**
     * Each call builds a new fixed-size list of fresh step instances. Dependencies visible below:
     * NavigatorSetUp uses the arbiter from ArbiterSetUp, AppWallSetUp uses the repository from
     * ConfigurationRepositorySetUp, and PinValidationSetUp uses the handler from LifecycleSetUp.
     * ViewFactorySetUp comes after the three steps whose services its factory locates.
     */
    List<MailApplication.SetUpStep> getSteps() {
        return Arrays.asList(
                new LifecycleSetUp(),
                new LoggingSetUp(),
                new AppUpgradeSetUp(),
                new PermissionHistorySetUp(),
                new AuthenticatorSetUp(),
                new ArbiterSetUp(),
                new AnalyticsSetUp(),
                new AttachStorageSetUp(),
                new InitializedDataManagerSetUp(),
                new InitConfigurationSetUp(),
                new ConfigurationSetUp(),
                new BetaStateSetUp(),
                new EventLoggerSetUp(),
                new ConfigurationStoragesSetUp(),
                new ConfigurationRepositorySetUp(),
                new LoadMailsCommandFactorySetUp(),
                new SetUpDataManager(),
                new ShrinkSchedulerSetUp(),
                new ImageLoaderSetUp(),
                new LicenseAgreementSetUp(),
                new PinValidationSetUp(),
                new ConnectionManagersSetUp(),
                new SignalIndicatorSetUp(),
                new AppWallSetUp(),
                new NavigatorSetUp(),
                new ClickerTokenSetUp(),
                new HighlightStoreSetUp(),
                new SubscriptionSetUp(),
                new SendMessageProgressSetUp(),
                new ReadinessNotifierSetUp(),
                new PushTransportSetUp(),
                new PushUpdaterSetUp(),
                new JobDispatcherSetUp(),
                new EventFactorySetUp(),
                new PerformanceMonitorSetUp(),
                new ActionsFactorySetUp(),
                new TutorialManagerSetUp(),
                new ThumbnailSourceSetUp(),
                new ViewFactorySetUp(),
                new SafetyNetSetUp(),
                new AppSettingsSyncSetUp()
        );
    }

    /**
     * First, because later steps and MailApplication itself add their stack listeners to it.
     */
    static class LifecycleSetUp implements MailApplication.SetUpStep {

        @Override
        public void setUp(MailApplication context) {
            // One handler serves both roles. It is registered in the locator for lookups and as
            // the application's activity callbacks, so it receives each activity lifecycle event
            // from then on.
            StackedActivityLifecycleHandler handler = new StackedActivityLifecycleHandler();
            context.getLocator().register(ActivityLifecycleHandler.class, handler);
            context.registerActivityLifecycleCallbacks(handler);
        }
    }

    /**
     * Uncaught exceptions are logged and the log flushed before the default handler runs; the
     * release build filters sensitive data out of the log.
     */
    static class LoggingSetUp implements MailApplication.SetUpStep {

        @Override
        public void setUp(MailApplication context) {
            // Whatever default handler is installed before this step is captured and passed in.
            Thread.setDefaultUncaughtExceptionHandler(
                    Log.createUncaughtExceptionHandler(Thread.getDefaultUncaughtExceptionHandler()));
            // Set at the second step, before most services exist, so their log output passes
            // through the same constraints that FilterProvider hands out.
            Log.setConstraintMode(Log.ConstraintsMode.FILTER);
        }
    }

    /**
     * Compares the stored version code with the installed one and stores the installed one. A
     * first install, with nothing stored, is no upgrade.
     */
    static class AppUpgradeSetUp implements MailApplication.SetUpStep {

        @Override
        public void setUp(MailApplication context) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // -1 marks that no version code was stored yet, i.e. the first run with this
            // preference.
            int stored = prefs.getInt(MailApplication.KEY_PREF_APP_VERSION, -1);
            int current;
            // If the package can't be found, the step returns before setting the flag or storing
            // anything, so the next start compares against the old stored value again.
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                current = info.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                return;
            }
            // Only a rise counts. Stored 120 and current 121 gives true; stored -1, an equal code
            // or a lower current code all give false.
            context.setAppUpgraded(stored != -1 && stored < current);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so start-up doesn't block on the write.
            prefs.edit().putInt(MailApplication.KEY_PREF_APP_VERSION, current).apply();
        }
    }

    /**
     * Permission.shouldShowRationale reads the history from the application.
     */
    static class PermissionHistorySetUp implements MailApplication.SetUpStep {

        @Override
        public void setUp(MailApplication context) {
            context.setPermissionAccessHistory(new PermissionAccess.History(context));
        }
    }

    /**
     * One arbiter for the locator and for CommandExecutorHolder, so commands started either way
     * share one set of pools.
     */
    static class ArbiterSetUp implements MailApplication.SetUpStep {

        @Override
        public void setUp(MailApplication context) {
            // One instance is registered under two types and also set as the holder's static
            // instance. Lookups by either type, and code that doesn't use the locator, all get the
            // same object.
            ArbiterProvider arbiter = new ArbiterProvider();
            context.getLocator().register(ArbiterProvider.class, arbiter);
            context.getLocator().register(CommandExecutors.class, arbiter);
            CommandExecutorHolder.setInstance(arbiter);
        }
    }

    static class AnalyticsSetUp extends BaseClassSetUp {

        AnalyticsSetUp() {
            super(AnalyticsTracker.class);
        }

        @Override
        public Object create(MailApplication context) {
            return new AnalyticsTracker();
        }
    }

    static class AttachStorageSetUp extends BaseClassSetUp {

        AttachStorageSetUp() {
            super(AttachStorageManager.class);
        }

        @Override
        public Object create(MailApplication context) {
            // AttachStorageManager.from locates this instance rather than making a new one.
            return new AttachStorageManager(context);
        }
    }

    static class InitializedDataManagerSetUp extends BaseClassSetUp {

        InitializedDataManagerSetUp() {
            super(InitializedDataManager.class);
        }

        @Override
        public Object create(MailApplication context) {
            return new InitializedDataManager();
        }
    }

    /**
     * Its constructor subscribes to InitializedDataManager, so it comes after that one and
     * before SetUpDataManager notifies it.
     */
    static class InitConfigurationSetUp extends BaseClassSetUp {

        InitConfigurationSetUp() {
            super(InitConfigurationManager.class);
        }

        @Override
        public Object create(MailApplication context) {
            return new InitConfigurationManager(context);
        }
    }

    static class BetaStateSetUp extends BaseClassSetUp {

        BetaStateSetUp() {
            super(BetaStateProvider.class);
        }

        @Override
        public Object create(MailApplication context) {
            // The keeper is registered under the BetaStateProvider type and receives a
            // TimeProvider for its time readings.
            return new BetaStateKeeper(context, new TimeUtils.TimeProvider());
        }
    }

    /**
     * The beta build's event logger: the observer of the beta state, which asks the server for it.
     */
    static class EventLoggerSetUp extends BaseClassSetUp {

        EventLoggerSetUp() {
            super(BaseAnalyticsLogger.class);
        }

        @Override
        public Object create(MailApplication context) {
            // Registered under BaseAnalyticsLogger, a different type from the AnalyticsTracker
            // that AnalyticsSetUp registered earlier.
            return new AnalyticsEventLogger(context, null);
        }
    }

    /**
     * The plate rule storages (plate presenters locate them).
     */
    static class ConfigurationStoragesSetUp extends BaseClassSetUp {

        ConfigurationStoragesSetUp() {
            super(ConfigurationStorages.class);
        }

        @Override
        public Object create(MailApplication context) {
            // Obtained through StorageProviderImpl.from rather than constructed here, and
            // registered under the ConfigurationStorages type.
            return StorageProviderImpl.from(context);
        }
    }

    /**
     * Creates the configuration repository and hands it to the application listeners that the
     * earlier steps (configuration params, beta state) added.
     */
    static class ConfigurationRepositorySetUp implements MailApplication.SetUpStep {

        @Override
        public void setUp(MailApplication context) {
            ConfigurationRepository repository = new ConfigurationRepository(context, new ConfigFactory(context));
            // Registered before the listeners are notified, so a listener that locates
            // ConfigurationRepository during the notification finds it.
            context.getLocator().register(ConfigurationRepository.class, repository);
            // Needs the InitConfigurationManager from InitConfigurationSetUp, which is why that
            // step comes earlier in the list.
            InitConfigurationManager.from(context).notifyApplicationListeners(context, repository);
        }
    }

    /**
     * Before SetUpDataManager: the task it posts to the main looper locates this factory.
     */
    static class LoadMailsCommandFactorySetUp extends BaseClassSetUp {

        LoadMailsCommandFactorySetUp() {
            super(LoadMailsCommandFactory.class);
        }

        @Override
        public Object create(MailApplication context) {
            // The public constructor fixes the STANDARD initiator, so the located factory always
            // builds commands for it.
            return new LoadMailsCommandFactory(context);
        }
    }

    static class ShrinkSchedulerSetUp implements MailApplication.SetUpStep {

        @Override
        public void setUp(MailApplication context) {
            // Kept on the application through its setter, not in the locator.
            context.setShrinkAlarmReceiver(new ShrinkAlarmReceiver());
        }
    }

    static class ImageLoaderSetUp extends BaseClassSetUp {

        ImageLoaderSetUp() {
            super(ImageLoaderRepository.class);
        }

        @Override
        public Object create(MailApplication context) {
            // Registered under the ImageLoaderRepository type rather than under the implementation
            // class.
            return new ImageLoaderRepositoryImpl(context);
        }
    }

    static class LicenseAgreementSetUp extends BaseClassSetUp {

        LicenseAgreementSetUp() {
            super(LicenseAgreementManager.class);
        }

        @Override
        public Object create(MailApplication context) {
            return new LicenseAgreementManager(context);
        }
    }

    /**
     * The service locks the pin when the app goes to the background and checks its expiry when
     * it comes back.
     */
    static class PinValidationSetUp extends BaseClassSetUp {

        PinValidationSetUp() {
            super(PinValidationService.class);
        }

        @Override
        public Object create(MailApplication context) {
            PinValidationService service = new PinValidationService(context);
            // Adds the listener while the service is being created, through the handler that
            // LifecycleSetUp registered; nothing in this step removes it again.
            context.getLifecycleHandler().addStackListener(service.createLifecycleListener());
            // The service is returned only after the listener is added, so it enters the locator
            // already attached.
            return service;
        }
    }

    /**
     * Each manager under its own type, as SignalIndicatorManager looks them up; the one the
     * image loader asks for under ConnectionClassManager is the broadcast one, which listens from
     * the start.
     */
    static class ConnectionManagersSetUp implements MailApplication.SetUpStep {

        @Override
        public void setUp(MailApplication context) {
            // One info source is shared by all three managers, so they read the same active
            // network.
            NetworkInfoSource networkInfoSource = new ConnectivityInfoSource(context);
            BroadcastConnectionManager broadcastManager = new BroadcastConnectionManager(context, networkInfoSource);
            context.getLocator().register(BroadcastConnectionManager.class, broadcastManager);
            // The broadcast manager is registered twice, so lookups by ConnectionClassManager,
            // such as ConnectionAwareLoader's, get it.
            context.getLocator().register(ConnectionClassManager.class, broadcastManager);
            // Started only after both registrations. The other two managers are created but not
            // started here, and by the ConnectionClassManager contract they measure only once
            // startListening is called.
            broadcastManager.startListening();
            SpeedTestConnectionManager speedTestManager = new SpeedTestConnectionManager(context, networkInfoSource);
            context.getLocator().register(SpeedTestConnectionManager.class, speedTestManager);
            // Registered only under its own class, not under ConnectionClassManager.
            context.getLocator().register(FacebookConnectionManager.class, new FacebookConnectionManager(context, networkInfoSource));
        }
    }

    /**
     * The active network as the system's connectivity service reports it.
     */
    static class ConnectivityInfoSource implements NetworkInfoSource {

        private final Context mContext;

        ConnectivityInfoSource(Context context) {
            // Holds the application context, so the source can't keep an activity alive.
            mContext = context.getApplicationContext();
        }

        @Override
        public NetworkInfo getInfo() {
            // Looked up on each call, so every read reflects the network that is active at that
            // moment.
            ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Null both when the service is unavailable and when there is no active network, as
            // the Nullable return of NetworkInfoSource allows.
            return manager == null ? null : manager.getActiveNetworkInfo();
        }
    }

    static class SignalIndicatorSetUp extends BaseClassSetUp {

        SignalIndicatorSetUp() {
            super(SignalIndicatorManager.class);
        }

        @Override
        public Object create(MailApplication context) {
            // Comes after ConnectionManagersSetUp, so the managers registered there already exist
            // when this one is created.
            return new SignalIndicatorManager(context);
        }
    }

    static class AppWallSetUp extends BaseClassSetUp {

        AppWallSetUp() {
            super(AppWallController.class);
        }

        @Override
        public Object create(MailApplication context) {
            // Requires ConfigurationRepositorySetUp earlier in the list. The observer is attached
            // before the manager is returned and registered.
            final MyTargetAdsManager manager = new MyTargetAdsManager(context);
            // The app wall's sections are the configuration's: a loaded configuration re-reads them.
            ConfigurationRepository.from(context).getConfigurationFuture().observe(ThreadSchedulers.mainThread(),
                    new ru.pelraro.config.ConfigurationLoadCallback() {
                        @Override
                        public void onConfigurationUpdated(ru.pelraro.mailbox.content.Configuration config) {
                            // Runs on the main thread when the observed future reports a
                            // configuration.
                            manager.reload();
                        }
                    });
            // The manager itself, not a wrapper, is registered under AppWallController.
            return manager;
        }
    }

    static class NavigatorSetUp extends BaseClassSetUp {

        NavigatorSetUp() {
            super(Navigator.class);
        }

        @Override
        public Object create(MailApplication context) {
            // Passed the arbiter that ArbiterProvider.getArbiter returns for the context;
            // ArbiterSetUp, which registers the arbiter, comes earlier.
            return new MailAppNavigator(context, ArbiterProvider.getArbiter(context));
        }
    }

    static class ClickerTokenSetUp extends BaseClassSetUp {

        ClickerTokenSetUp() {
            super(AutogenTokenProvider.class);
        }

        @Override
        public Object create(MailApplication context) {
            // The token provider is registered under the AutogenTokenProvider type, not its own
            // class.
            return new ClickerTokenProvider(context);
        }
    }

    static class HighlightStoreSetUp extends BaseClassSetUp {

        HighlightStoreSetUp() {
            super(HighlightStore.class);
        }

        @Override
        public Object create(MailApplication context) {
            return new PromoHighlightStore(context);
        }
    }

    static class SubscriptionSetUp extends BaseClassSetUp {

        SubscriptionSetUp() {
            super(SubscriptionInfo.class);
        }

        @Override
        public Object create(MailApplication context) {
            // Callers that locate SubscriptionInfo get the empty manager from this step.
            return new EmptySubscriptionManager();
        }
    }

    static class SendMessageProgressSetUp extends BaseClassSetUp {

        SendMessageProgressSetUp() {
            super(SendMessageProgressHolder.class);
        }

        @Override
        public Object create(MailApplication context) {
            return new SendMessageProgressHolder();
        }
    }

    static class ReadinessNotifierSetUp extends BaseClassSetUp {

        ReadinessNotifierSetUp() {
            super(ReadinessNotifier.class);
        }

        @Override
        public Object create(MailApplication context) {
            return new ReadinessNotifier();
        }
    }

    static class PushTransportSetUp extends BaseClassSetUp {

        PushTransportSetUp() {
            super(PushMessagesTransport.class);
        }

        @Override
        public Object create(MailApplication context) {
            // The static push factory in AppConfig decides which transport is created.
            return AppConfig.pushFactory.createTransport(context);
        }
    }

    static class PushUpdaterSetUp extends BaseClassSetUp {

        PushUpdaterSetUp() {
            super(PushUpdater.class);
        }

        @Override
        public Object create(MailApplication context) {
            // Comes from the same factory as the transport above, so the pair is chosen together.
            return AppConfig.pushFactory.createUpdater(context);
        }
    }

    static class JobDispatcherSetUp extends BaseClassSetUp {

        JobDispatcherSetUp() {
            super(JobDispatcher.class);
        }

        @Override
        public Object create(MailApplication context) {
            return new JobDispatcher(context);
        }
    }

    static class EventFactorySetUp extends BaseClassSetUp {

        EventFactorySetUp() {
            super(EventFactory.class);
        }

        @Override
        public Object create(MailApplication context) {
            return new EventFactoryImpl();
        }
    }

    static class PerformanceMonitorSetUp extends BaseClassSetUp {

        PerformanceMonitorSetUp() {
            super(PerformanceMonitor.class);
        }

        @Override
        public Object create(MailApplication context) {
            return new PerformanceMonitor(context);
        }
    }

    static class ActionsFactorySetUp extends BaseClassSetUp {

        ActionsFactorySetUp() {
            super(ActionsFactory.class);
        }

        @Override
        public Object create(MailApplication context) {
            // A WebViewClientFactoryImpl, with its type arguments inferred, is what callers get
            // when they locate ActionsFactory.
            return new WebViewClientFactoryImpl<>();
        }
    }

    static class TutorialManagerSetUp extends BaseClassSetUp {

        TutorialManagerSetUp() {
            super(TutorialManager.class);
        }

        @Override
        public Object create(MailApplication context) {
            return new TutorialManager(context);
        }
    }

    static class ThumbnailSourceSetUp extends BaseClassSetUp {

        ThumbnailSourceSetUp() {
            super(MediaStoreThumbnails.class);
        }

        @Override
        public Object create(MailApplication context) {
            return new MediaStoreThumbnails(context);
        }
    }

    /**
     * After the thumbnail source, the event factory and the tutorial manager, which the picker
     * factory locates when it is created.
     */
    static class ViewFactorySetUp extends BaseClassSetUp {

        ViewFactorySetUp() {
            super(ViewFactory.class);
        }

        @Override
        public Object create(MailApplication context) {
            // Locating ViewFactory yields this picker presenter factory.
            return new PickerPresenterFactory(context);
        }
    }

    static class SafetyNetSetUp extends BaseClassSetUp {

        SafetyNetSetUp() {
            super(SafetyNetVerifier.class);
        }

        @Override
        public Object create(MailApplication context) {
            return new SafetyNetVerifier();
        }
    }

    static class AppSettingsSyncSetUp extends BaseClassSetUp {

        AppSettingsSyncSetUp() {
            super(AppSettingsSync.class);
        }

        @Override
        public Object create(MailApplication context) {
            // Last in the list, so its constructor may locate anything registered by the steps
            // above.
            return new AppSettingsSync(context);
        }
    }
}
