/*
 * Application object that builds the app's shared services at start-up and exposes them through a
 * service locator. onCreate runs the set-up factory's steps in order, each receiving this instance
 * and filling the locator or the setters here. Only then does it send session tracking and attach
 * foreground listeners, which locate the lifecycle handler. Resources are wrapped in
 * attachBaseContext, before onCreate. Activity starts are intercepted to redirect two ad
 * activities to in-app ones, and a database shrink alarm is armed or cancelled through the
 * receiver given to setShrinkAlarmReceiver.
 */
package ru.pelraro;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.bumptech.glide.Glide;

import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.mailbox.arbiter.ArbiterProvider;
import ru.pelraro.mailbox.cmd.SessionTrackingCommand;
import ru.pelraro.mailbox.cmd.server.RefreshUserDataCommand;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.PermissionAccess;
import ru.pelraro.mailbox.content.cache.MailResources;
import ru.pelraro.mailbox.content.impl.AppSettingsSync;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.update.service.ShrinkAlarmReceiver;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.push.ForegroundPushListener;
import ru.pelraro.util.push.PushMessagesTransport;
import ru.pelraro.util.push.PushUpdater;
import ru.pelraro.utils.Locator;
import ru.pelraro.utils.lifecycle.ActivityLifecycleHandler;
import ru.pelraro.utils.lifecycle.StackedActivityLifecycleHandler;

@LogConfig(logLevel = Level.V)
public class MailApplication extends Application implements ApplicationComponents {

    public static final String PREF_KEY_CURRENT_ACCOUNT = "cur_account_login";

    /**
     * Local hour of day (24-hour clock) at which the first shrink alarm fires.
     */
    private static final int DB_SHRINK_HOUR = 4;
    /**
     * One day in milliseconds: 24*60*60*1000 = 86,400,000, which fits in int before widening;
     * DB_SHRINK_INTERVAL is therefore 172,800,000.
     */
    private static final long DAY = 24 * 60 * 60 * 1000;
    private static final long DB_SHRINK_INTERVAL = 2 * DAY;
    public static final Log LOG = Log.getLog(MailApplication.class);
    public static final String EXTRA_LOGIN = "account_login";
    /**
     * Created with the instance so set-up steps can register services into it from onCreate
     * onward.
     */
    private final Locator mLocator = new Locator();
    private AccountManagerWrapper mAccountManagerWrapper;
    private PermissionAccess.History mPermissionAccessHistory;
    private ShrinkAlarmReceiver mShrinkAlarmReceiver;
    /**
     * Stays false until a set-up step calls setAppUpgraded.
     */
    private boolean mAppUpgraded = false;
    public static final String KEY_PREF_APP_VERSION = "app_version";
    /**
     * Built in attachBaseContext and returned by getResources, so getResources returns null if
     * called before attachBaseContext.
     */
    private MailResources mMailResources;

    static {
        // javax.mail reads these once, when its classes first load, so they are set as the app
        // starts: a file name's continued parts and charset (RFC 2231) and its encoded words
        // (=?UTF-8?B?...?=) are decoded, and a name that is not ASCII is sent as such encoded words.
        System.setProperty("mail.mime.decodeparameters", "true");
        System.setProperty("mail.mime.decodefilename", "true");
        System.setProperty("mail.mime.encodefilename", "true");
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onCreate() {
        LOG.d("Mail application is creating...");
        super.onCreate();
        setUpApplication();
    }

    /**
     * The calls after the loop look up the lifecycle handler and other services through the
     * locator, so they need the steps to have registered them first.
     */
    protected void setUpApplication() {
        SetUpFactory setUpFactory = createSetUpFactory();
        // Steps run in the order getSteps returns them; a step may use what an earlier one stored.
        for (SetUpStep setUpStep : setUpFactory.getSteps()) {
            setUpStep.setUp(this);
        }
        sendSessionTracking();
        trackForegroundSession();
        getLifecycleHandler().addStackListener(new ForegroundPushListener(this));
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // super.getResources() is needed here because this class's getResources returns
        // mMailResources, which is still null at this point.
        mMailResources = new MailResources(this, super.getResources());
    }

    private void sendSessionTracking() {
        // An IllegalStateException from building the command, getting the arbiter or executing is
        // logged and dropped, so start-up continues.
        try {
            new SessionTrackingCommand(this).execute(ArbiterProvider.getArbiter(this));
        } catch (IllegalStateException e) {
            LOG.e("Cannot resolve", e);
        }
    }

    private void trackForegroundSession() {
        // One-shot listener: it records a session on the first foreground event and then removes
        // itself, so later foreground switches are not counted. The session's first settings sync
        // of the accounts starts here too, and the accounts' profile refresh (at most weekly).
        getLifecycleHandler().addStackListener(new StackedActivityLifecycleHandler.ActivityStackListener() {
            @Override
            public void onForeground(Activity newActivity) {
                AnalyticsTracker.from(MailApplication.this).trackSession();
                AppSettingsSync.from(MailApplication.this).requestInitialSync(CommonDataManager.from(MailApplication.this).getAccounts());
                new RefreshUserDataCommand(MailApplication.this).execute(ArbiterProvider.getArbiter(MailApplication.this));
                getLifecycleHandler().removeStackListener(this);
            }

            @Override
            public void onBackground(Activity oldActivity) {

            }
        });
    }

    @Override
    public void onLowMemory() {
        LOG.w("onLowMemory(), start clearing cache");
        ImageLoaderRepository.from(this).clearAll();
        Glide.get(this).onLowMemory();
        super.onLowMemory();
    }

    @Override
    public AccountManagerWrapper getAccountManagerWrapper() {
        return mAccountManagerWrapper;
    }

    /**
     * Package-private hook so code in this package can override it and supply other steps.
     */
    SetUpFactory createSetUpFactory() {
        return new SetUpFactory();
    }

    @Override
    public void startActivity(Intent intent) {
        // Both startActivity overloads rewrite the intent in place before the platform sees it.
        forwardIntent(intent);
        super.startActivity(intent);
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        forwardIntent(intent);
        super.startActivity(intent, options);
    }

    /**
     * Matches the target class name exactly; an implicit intent, or one with an empty class name,
     * is left untouched. Example: a component naming com.google.android.gms.ads.AdActivity becomes
     * GoogleInterstitialActivity in this app's fragments.mailbox package, and only the component
     * changes, so action and extras remain.
     */
    private void forwardIntent(Intent intent) {
        if (intent != null && intent.getComponent() != null && !TextUtils.isEmpty(intent.getComponent().getClassName())) {
            if (intent.getComponent().getClassName().equals("com.google.android.gms.ads.AdActivity")) {
                intent.setComponent(new ComponentName(this, "ru.pelraro.fragments.mailbox.GoogleInterstitialActivity"));
            } else if (intent.getComponent().getClassName().equals("com.facebook.ads.InterstitialAdActivity")) {
                intent.setComponent(new ComponentName(this, "ru.pelraro.fragments.mailbox.FbInterstitial"));
            }
        }
    }

    public PermissionAccess.History getPermissionsAccessHistory() {
        return mPermissionAccessHistory;
    }

    /**
     * Synchronized on the same monitor as enable/disableShrinkScheduler, so a receiver set on one
     * thread is seen by those calls on another.
     */
    synchronized void setShrinkAlarmReceiver(ShrinkAlarmReceiver shrinkAlarmReceiver) {
        mShrinkAlarmReceiver = shrinkAlarmReceiver;
    }

    void setAccountManagerWrapper(AccountManagerWrapper accountManagerWrapper) {
        mAccountManagerWrapper = accountManagerWrapper;
    }

    void setAppUpgraded(boolean isUpgraded) {
        mAppUpgraded = isUpgraded;
    }

    void setPermissionAccessHistory(PermissionAccess.History permissionAccessHistory) {
        mPermissionAccessHistory = permissionAccessHistory;
    }

    public void updatePushTransport() {
        final PushUpdater pushUpdater = getLocator().locate(PushUpdater.class);
        pushUpdater.update();
    }

    public PushMessagesTransport getPushTransport() {
        return getLocator().locate(PushMessagesTransport.class);
    }

    @Override
    public Locator getLocator() {
        return mLocator;
    }

    /**
     * setUpApplication's listeners depend on a set-up step having registered an
     * ActivityLifecycleHandler in the locator.
     */
    public ActivityLifecycleHandler getLifecycleHandler() {
        return getLocator().locate(ActivityLifecycleHandler.class);
    }

    public CommonDataManager getDataManager() {
        return getLocator().locate(CommonDataManager.class);
    }

    public MailboxContext getMailboxContext() {
        return getDataManager().getMailboxContext();
    }

    /**
     * A unit of start-up work, called by setUpApplication with this instance as its argument.
     */
    public interface SetUpStep {

        void setUp(MailApplication context);
    }

    public boolean getAppUpgraded() {
        return mAppUpgraded;
    }

    /**
     * Next local 04:00 from now. It takes today's date with the hour set to 4, keeping the current
     * minutes, seconds and milliseconds, and moves one day later if that has passed. Example: at
     * 15:20:10 the result is tomorrow 04:20:10; at 02:05 it is today 04:05.
     */
    private long getShrinkScheduleStartDate() {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(java.util.Calendar.HOUR_OF_DAY, DB_SHRINK_HOUR);
        long result = calendar.getTimeInMillis();
        if (result < System.currentTimeMillis()) {
            result += DAY;
        }
        return result;
    }

    /**
     * setShrinkAlarmReceiver must have been called first. The first alarm is at
     * getShrinkScheduleStartDate and then repeats every DB_SHRINK_INTERVAL, two days.
     */
    public synchronized void enableShrinkScheduler() {
        LOG.d("Enable shrink schedule");
        mShrinkAlarmReceiver.setAlarm(this, getShrinkScheduleStartDate(), DB_SHRINK_INTERVAL);
    }

    public synchronized void disableShrinkScheduler() {
        LOG.d("Disable shrink schedule");
        mShrinkAlarmReceiver.cancelAlarm();
    }

    @Override
    public AnalyticsTracker getAnalyticsLogger() {
        return getLocator().locate(AnalyticsTracker.class);
    }

    /**
     * The cast only succeeds when this class is the running application class.
     */
    public static MailApplication from(Context context) {
        return ((MailApplication) context.getApplicationContext());
    }

    /**
     * Overridden so every getResources call on the application gets the MailResources wrapper
     * built around the platform resources.
     */
    @Override
    public MailResources getResources() {
        return mMailResources;
    }
}
