/*
 * Runs the launch screen, which works out which mail account to open and whether the user must
 * first add an account, log in again or resolve an account mismatch. onCreate waits until the init
 * configuration is loaded, or has failed to load, and then starts PostResumeAccessEvent. That
 * event hides the progress views and posts proceedRunnable after a delay taken from settings, and
 * the runnable calls runStartupFlow. runStartupFlow sends control to a check-access event, the
 * account manager's add or update-credentials screens, an account switch, or SlideStackActivity,
 * sometimes after an interstitial ad fragment. The postResumeAccessed flag is kept in the saved
 * instance state, so a recreated activity does not schedule the startup flow a second time;
 * onPostCreate also logs launch and install analytics.
 */
package ru.pelraro.mailapp;

import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.view.View;

import com.my.mail.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;

import ru.pelraro.config.ConfigurationRepository;
import ru.pelraro.Distributors;
import ru.pelraro.InitConfigurationManager;
import ru.pelraro.MailApplication;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.ctrl.AppWidgetHelper;
import ru.pelraro.deviceinfo.DeviceInfo;
import ru.pelraro.deviceinfo.DeviceInfoProvider;
import ru.pelraro.fragments.mailbox.InterstitialsFragment;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.settings.ThreadPreferenceActivity;
import ru.pelraro.mailbox.arbiter.ArbiterProvider;
import ru.pelraro.mailbox.cmd.database.ClearMailContentCmd;
import ru.pelraro.mailbox.cmd.database.DatabaseCommandWrapper;
import ru.pelraro.mailbox.cmd.database.InterstitialAdvertisingContentInfo;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.ActionBuilder;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AuthAccess;
import ru.pelraro.mailbox.content.EmptyCallHandler;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.SetAccountEvent;
import ru.pelraro.mailbox.content.impl.ActionBuilderImpl;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.sync.SyncAuthCallback;
import ru.pelraro.ui.AccessActivity;
import ru.pelraro.ui.OwnerActivity;
import ru.pelraro.ui.SlideStackActivity;
import ru.pelraro.uikit.dialog.alert.DialogBuilder;
import ru.pelraro.util.ContactShortcuts;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Implements the interstitial return callback, so the ad fragment shown in
 * showInterstitialsOrProceed hands control back through onReturn before the mailbox opens.
 */
@LogConfig(logLevel = Level.D, logTag = "SplashScreenActivity")
public class SplashScreenActivity extends AccessActivity implements InterstitialsFragment.ReturnCallback {

    private static final Log LOG = Log.getLog(SplashScreenActivity.class);

    /**
     * Bound to the main looper, so proceedRunnable always runs on the UI thread; onDestroy removes
     * it so a destroyed activity never starts the flow.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private CommonDataManager dataManager;
    private AccountManagerWrapper accountManagerHelper;

    /**
     * Login of the account to open. It is set from the lowercased intent extra or from a
     * successful credentials update. When it is null, loadAccountSession skips selecting a profile
     * by login.
     */
    private String login;
    /**
     * Becomes true only after proceedRunnable has run the flow once. Besides blocking a second
     * schedule in onCreate, it turns off the logout and new-account branches of runStartupFlow
     * when the flow is entered again.
     */
    private boolean postResumeAccessed;

    // Interstitials

    @Nullable
    private InterstitialsFragment interstitialsFragment;
    /**
     * Gate for onReturn: the first call only sets it, and later calls open the mailbox. Attaching
     * the interstitial fragment also sets it, so the first return after the ad already proceeds.
     */
    private boolean wasResumed = false;

    /**
     * Registered just before an interstitial is shown. It captures the first InterstitialsFragment
     * that attaches and then unregisters itself, so attachments after that are ignored.
     */
    private FragmentManager.FragmentLifecycleCallbacks fragmentCallbacks =
            new FragmentManager.FragmentLifecycleCallbacks() {
                @Override
                public void onFragmentAttached(@NonNull FragmentManager fm,
                                               @NonNull Fragment f,
                                               @NonNull Context context) {
                    super.onFragmentAttached(fm, f, context);
                    // The null check keeps an already captured fragment from being replaced by a
                    // second instance.
                    if (interstitialsFragment == null &&
                            f instanceof InterstitialsFragment) {
                        interstitialsFragment = (InterstitialsFragment) f;
                        onInterstitialsAttached();
                        getSupportFragmentManager().unregisterFragmentLifecycleCallbacks(this);
                    }
                }
            };

    private DeviceInfo deviceInfo;

    /**
     * The flag is set only after runStartupFlow returns, so during this first run the logout and
     * new-account branches still see false and can fire.
     */
    private final Runnable proceedRunnable = new Runnable() {
        @Override
        public void run() {
            runStartupFlow();
            postResumeAccessed = true;
        }
    };

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        LOG.d("SplashScreenActivity onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash_screen);

        dataManager = CommonDataManager.from(getApplicationContext());
        accountManagerHelper = Authenticator.getAccountManagerWrapper(this);
        // A fresh start has a null bundle, which yields false and lets the startup be scheduled.
        postResumeAccessed = savedInstanceState != null
                && savedInstanceState.getBoolean("extra_post_resume_accessed");
        // After recreation with the flag set, nothing schedules the flow again; the restored state
        // and any account screens already started take over.
        if (!postResumeAccessed) {
            InitConfigurationManager manager = InitConfigurationManager.from(getApplicationContext());
            // If the configuration is ready, the event starts at once. Otherwise the listener
            // starts it on load or on failure, so a failed load never blocks startup.
            if (manager.isLoaded()) {
                startAccessEvent(new PostResumeAccessEvent(getOwner()));
            } else {
                manager.addConfigListener(new PostResumeListener(this));
            }
        }

        new ContactShortcuts(getContext()).init();
        // deviceInfo must be set here, because onPostCreate runs after onCreate and its install
        // analytics read version, OS, language and country from it.
        deviceInfo = DeviceInfoProvider.get(this).getDeviceInfo();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Persists the flag, so after a configuration change onCreate does not start a second
        // delayed run.
        outState.putBoolean("extra_post_resume_accessed", postResumeAccessed);
    }

    /**
     * Returns a boxed Boolean that is null below API 24 (N). String.valueOf turns that into the
     * text "null" in the launch event.
     */
    @Keep
    public Boolean areNotificationsEnabled() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? NotificationManagerCompat.from(this).areNotificationsEnabled()
                : null;
    }

    @Override
    @Analytics
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        LOG.d("SplashScreenActivity finish onPostCreate");

        // "app_first_launch" defaults to true; trackAppInstall writes false, so the install event
        // is sent once per preference store.
        if (isFirstLaunch()) {
            trackAppInstall();
        }

        // LinkedHashMap keeps the parameters in insertion order for the analytics event.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Orientation", String.valueOf(getOrientationStr()));
        params.put("Mailboxes_connected", String.valueOf(getAccountsCount()));
        params.put("Mailboxes_domains", String.valueOf(getAccountsDomains()));
        params.put("Threads", String.valueOf(isThreadsEnabled()));
        params.put("areNotificationsEnabled", String.valueOf(areNotificationsEnabled()));
        params.put("Ad", String.valueOf(isAdvertisingEnabled()));
        params.put("metathread", String.valueOf(isMetaThreadsEnabled()));
        params.put("PhonePermission", String.valueOf(isReadPhoneStatePermissionGranted()));
        // The event is logged only when this activity is not an AnalyticsAware instance.
        if (!((Object) this instanceof AnalyticsAware)) {
            AnalyticsTracker.from(this).logEvent("AppLaunch_State", params);
        }
    }

    @Analytics
    private void trackAppInstall() {
        // The first-launch flag is cleared with apply() before the event is built, so a crash
        // while logging still prevents a repeat install event.
        PreferenceManager.getDefaultSharedPreferences(this)
                .edit()
                .putBoolean("app_first_launch", false)
                .apply();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Version", String.valueOf(getAppVersion()));
        params.put("Platform", String.valueOf(getPlatform()));
        params.put("OS_Version", String.valueOf(getOsVersion()));
        params.put("Language", String.valueOf(getLanguage()));
        params.put("Device_Model", String.valueOf(getDeviceName()));
        params.put("getRegion", String.valueOf(getRegion()));
        if (!((Object) this instanceof AnalyticsAware)) {
            AnalyticsTracker.from(this).logEvent("AppInstall_State", params);
        }
    }

    private boolean isFirstLaunch() {
        return PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("app_first_launch", true);
    }

    @Keep
    private String isMetaThreadsEnabled() {
        // With no current profile the result is the string "false" without consulting thread
        // preferences.
        MailboxProfile profile = getDataManager().getMailboxContext().getProfile();
        return Boolean.toString(
                profile != null && ThreadPreferenceActivity.isMetaThreadsEnabled(this, profile)
        );
    }

    @Keep
    private boolean isReadPhoneStatePermissionGranted() {
        return Permission.READ_PHONE_STATE.isGranted(this);
    }

    @Keep
    private String getAppVersion() {
        return deviceInfo.getAppVersion();
    }

    @Keep
    private String getPlatform() {
        return deviceInfo.getOs();
    }

    @Keep
    private String getOsVersion() {
        return deviceInfo.getOsVersion();
    }

    @Keep
    private String getLanguage() {
        return deviceInfo.getLanguage();
    }

    @Keep
    private String getDeviceName() {
        return DeviceInfo.getDeviceName();
    }

    @Keep
    private String getRegion() {
        return deviceInfo.getCountry();
    }

    @Keep
    private String getOrientationStr() {
        // Every orientation other than portrait, including undefined values, is reported as
        // "Landscape".
        return getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT ? "Portrait" : "Landscape";
    }

    @Keep
    private int getAccountsCount() {
        return dataManager.getAccounts().size();
    }

    @Keep
    private String getAccountsDomains() {
        // Collects one domain per account in account order and joins them with commas; for
        // example, two accounts whose domains resolve to d1 and d2 give "d1,d2", and no accounts
        // give an empty string.
        List<String> domains = new ArrayList<>();
        List<MailboxProfile> accounts = dataManager.getAccounts();
        for (MailboxProfile account : accounts) {
            domains.add(Authenticator.getDomainFromLogin(account.getLogin()));
        }
        return TextUtils.join(",", domains);
    }

    @Keep
    private boolean isThreadsEnabled() {
        List<MailboxProfile> accounts = dataManager.getAccounts();
        // ORs the per-account setting, so one threaded account makes the result true; an empty
        // account list yields false.
        boolean isThreadEnabledFor = false;
        for (MailboxProfile account : accounts) {
            isThreadEnabledFor |= ThreadPreferenceActivity.isThreadsEnabled(this, account);
        }
        return isThreadEnabledFor;
    }

    @Keep
    private String isAdvertisingEnabled() {
        // Reports the ad setting as "on" or "off" rather than a boolean.
        return BaseSettingsActivity.isAdsEnabled(getActivity()) ? "on" : "off";
    }

    /**
     * Result handler for both add-account flows. Success checks whether the new account still
     * needs credentials, while an auth failure or a network error closes the splash screen.
     */
    final AccountManagerCallback<Bundle> addAccountCallback = new AccountManagerCallback<Bundle>() {
        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            new SyncAuthCallback(future) {
                @Override
                public void onSuccess(String accountName) {
                    LOG.d("mAddAc\u0441ountCallback onSuccess()");
                    onAccountAdded();
                }

                @Override
                public void onAuthFail() {
                    LOG.d("mAddAc\u0441ountCallback onAuthFail()");
                    finish();
                }

                @Override
                public void onNetworkException() {
                    LOG.d("mAddAc\u0441ountCallback onNetworkException()");
                    finish();
                }
            };
        }
    };

    /**
     * Used for the logout action. It prefills the login, marks the request as a login to an
     * existing account and passes the service type. overridePendingTransition(0, 0) removes the
     * switch animation.
     */
    private void startAddAccount(String login, String serviceType) {
        Bundle options = new Bundle();
        options.putString("add_account_login", login);
        options.putBoolean("is_login_existing_account", true);
        options.putString("EMAIL_SERVICE_TYPE", serviceType);
        accountManagerHelper.addAccount("com.my.mail", "ru.pelraro", null, options, this, addAccountCallback, null);
        overridePendingTransition(0, 0);
    }

    /**
     * Same add-account request with no options, so the account screen starts blank; it is used
     * when no usable account exists.
     */
    private void startNewAccountFlow() {
        accountManagerHelper.addAccount(
                "com.my.mail",
                "ru.pelraro",
                null,
                null,
                this,
                addAccountCallback,
                null
        );
        overridePendingTransition(0, 0);
    }

    /**
     * On success the returned account name becomes the login and loadAccountSession runs again. It
     * now finds the profile by that login, or asks for credentials once more if no profile
     * matches.
     */
    final AccountManagerCallback<Bundle> updateCredentialsCallback = new AccountManagerCallback<Bundle>() {
        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            new SyncAuthCallback(future) {
                @Override
                public void onSuccess(String accountName) {
                    LOG.d("mUpdateCredentialsCallback onSuccess");
                    login = accountName;
                    loadAccountSession();
                }

                @Override
                public void onAuthFail() {
                    LOG.d("mUpdateCredentialsCallback onAuthFail()");
                    finish();
                }

                @Override
                public void onNetworkException() {
                    LOG.d("mUpdateCredentialsCallback onNetworkException()");
                    finish();
                }
            };
        }
    };

    private void loginAccount(String login) {
        // An empty or null argument falls back to the login field, so callers may pass the login
        // of a SetAccountEvent or nothing.
        Account acccount = new Account(TextUtils.isEmpty(login) ? this.login : login, "com.my.mail");
        Bundle accountOptions = new Bundle();
        ConfigurationRepository provider = ConfigurationRepository.from(getContext());
        // The configured pattern is written into the options bundle through
        // AuthenticatorBundleOptions before the credentials screen is requested.
        Pattern existingLoginSuppressedOAuth = provider.getConfiguration().getExistingLoginSuppressedOauth();
        new Authenticator.AuthenticatorBundleOptions(accountOptions).setExistingLoginSuppressedOauth(existingLoginSuppressedOAuth);
        accountManagerHelper.updateCredentials(acccount, "ru.pelraro", accountOptions, this, updateCredentialsCallback, null);
        overridePendingTransition(0, 0);
    }

    /**
     * Tests the branches in order, and the first match wins. The order is: accounts out of sync
     * with the account manager, the check_access action, the logout action (first run only), the
     * current profile, another valid profile, and finally a blank new account (first run only).
     */
    private void runStartupFlow() {
        String newLogin = getIntent().getStringExtra("account_login");
        if (newLogin != null) {
            // Lowercased because selectProfileByLogin compares logins with case-sensitive equals;
            // without the extra, login keeps its earlier value.
            login = newLogin.toLowerCase();
        }
        LOG.d("Using extra login: " + login);
        LOG.d("Sending distributors...");
        sendDistributors();

        if (!dataManager.isAllAccountsInAccountManager()) {
            // not all accounts are synced with AccountManager. So we cannot proceed with an
            // accounts state correctly.
            LOG.d("Not all accounts are synced with AccountManager. Showing ErrorInAccountsDialog...");
            // commitAllowingStateLoss lets the dialog be added even when the delayed runnable
            // fires after state was saved, where a plain commit would throw.
            getSupportFragmentManager().beginTransaction()
                    .add(new NoAccountsDialogFragment(), NoAccountsDialogFragment.TAG)
                    .commitAllowingStateLoss();
            return;
        }
        MailboxProfile profile = dataManager.getMailboxContext().getProfile();
        LOG.d("Using profile " + profile);
        LOG.d("Using action " + getIntent().getAction());
        if (TextUtils.equals(
                "check_access",
                getIntent().getAction()
        )) {
            // This path uses the raw login extra, not the lowercased field.
            startAccessEvent(new CheckAccessEvent(getOwner(), getIntent().getStringExtra(
                    "account_login"
                    )
            ));
        } else if ("ru.pelraro.mailapp.ACTION_LOGOUT".equals(getIntent().getAction()) && !postResumeAccessed) {
                // Reached only on the first run, so returning to the splash screen after the
                // add-account screen does not open it again.
                String serviceType = getIntent().getStringExtra("EMAIL_SERVICE_TYPE");
                LOG.d(String.format("Requesting account add with login: %s, and service type %s", login, serviceType));
                startAddAccount(login, serviceType);
        } else if (hasCurrentProfile()) {
            // profile is non-null here because hasCurrentProfile just returned true.
            if (isUnauthorized(profile.getLogin())) {
                LOG.d("Profile exists but not authorized");

                if (hasMoreValidProfiles()) {
                    LOG.d("Setting next account...");

                    switchToNextAccount();
                } else {
                    LOG.d("No more valid accounts. Switching to next account...");

                    // No other usable account exists, so the user is asked about this one: sign-in
                    // updates its credentials and cancel starts a blank account addition.
                    startAccessEvent(new SwitchAccountEvent(this, profile));
                }
            } else {
                LOG.d("Profile exists and authorized. Loading accounts...");

                // The browser session is prepared before the session loads and the mailbox or
                // interstitial opens.
                dataManager.setUpSessionInBrowser();
                loadAccountSession();
            }
        } else if (hasMoreValidProfiles()) {
            LOG.d("Profile not exists but others are. Switching to next...");

            switchToNextAccount();
        } else if (!postResumeAccessed) {
            LOG.d("No accounts exists at all. Requesting next account...");

            startNewAccountFlow();
        }
    }

    /**
     * The first call only arms the gate. Later calls proceed only while this activity is on top,
     * so a return while another screen covers it is ignored.
     */
    @Override
    public void onReturn() {
        if (!wasResumed) {
            wasResumed = true;
        } else if (isActivityOnTop()) {
            runAuthPostResume();
        }
    }

    private void runAuthPostResume() {
        startAccessEvent(new AuthPostResumeAccessEvent(getOwner()));
    }

    /**
     * Each resume of access after the gate is armed counts as a return, which covers coming back
     * from the interstitial.
     */
    @Override
    public void onAccessResumed() {
        super.onAccessResumed();
        if (wasResumed) {
            onReturn();
        }
    }

    /**
     * A login with no matching profile is sent to the credentials screen, whose success sets login
     * and calls this method again. A null login or a matched profile goes on to the interstitial
     * or the mailbox. For example, login "a@b" with a profile "a@b" selects it and proceeds.
     */
    private void loadAccountSession() {
        if (this.login != null && !selectProfileByLogin()) {
            loginAccount(login);
        } else {
            showInterstitialsOrProceed();
        }
    }

    /**
     * Picks the first profile whose login equals the field exactly and makes it the current
     * account as a side effect; it returns false when there is no match.
     */
    private boolean selectProfileByLogin() {
        List<MailboxProfile> accounts = dataManager.getAccounts();
        for (MailboxProfile profile : accounts) {
            if (profile.getLogin().equals(login)) {
                dataManager.setAccount(profile);
                return true;
            }
        }
        return false;
    }

    private boolean hasCurrentProfile() {
        return dataManager.getMailboxContext().getProfile() != null;
    }

    /**
     * Expects the add-account flow to have set a current profile; its login decides between
     * another credentials request and opening the mailbox.
     */
    private void onAccountAdded() {
        String login = dataManager.getMailboxContext().getProfile().getLogin();
        LOG.d("is Account deleted = " + MailboxProfile.isAccountDeleted(getAccountManager(), login));

        if (isUnauthorized(login)) {
            loginAccount(login);
        } else {
            openSlideStack();
        }
    }

    /**
     * Only the exact user-data value "value_unauthorized" under "key_unauthorized" counts as
     * unauthorized; missing data counts as authorized.
     */
    private boolean isUnauthorized(String login) {
        Application application = getApplication();
        AccountManagerWrapper accountManager = Authenticator.getAccountManagerWrapper(application);
        return "value_unauthorized".equals(accountManager.getUserData(new Account(login, "com.my.mail"), "key_unauthorized"));
    }

    /**
     * The callbacks are registered before show() so the attach event cannot be missed. The false
     * argument limits them to fragments of this manager and leaves out nested ones.
     */
    private void showInterstitialsOrProceed() {
        if (InterstitialsFragment.canShow(this)) {
            getSupportFragmentManager().registerFragmentLifecycleCallbacks(fragmentCallbacks, false);
            InterstitialsFragment.show(this,
                    new InterstitialAdvertisingContentInfo(Advertising.Location.SPLASH),
                    true);
        } else {
            openSlideStack();
        }
    }

    /**
     * Arms the return gate and tells the fragment the activity is ready, so the next return opens
     * the mailbox.
     */
    private void onInterstitialsAttached() {
        wasResumed = true;
        interstitialsFragment.onActivityReady();
    }

    /**
     * CLEAR_TOP removes activities above an existing SlideStackActivity, and finish() keeps the
     * splash screen out of the back stack. The fade animations replace the default transition.
     */
    private void openSlideStack() {
        Intent intent = new Intent(this, SlideStackActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    /**
     * The presence of "distributor_key" alone marks the event as sent, so the partner-build event
     * goes out once per preference store.
     */
    private void sendDistributors() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (!sharedPreferences.contains("distributor_key")) {
            saveDistributor(sharedPreferences);
        }
    }

    /**
     * Stores the key before logging. The current distributor is a fixed value, and the first one
     * comes from Distributors.
     */
    @Analytics
    public void saveDistributor(SharedPreferences sharedPreferences) {
        sharedPreferences.edit().putString("distributor_key", "yes").apply();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Current", String.valueOf("google"));
        params.put("First", String.valueOf(getFirstDistributor()));
        if (!((Object) this instanceof AnalyticsAware)) {
            AnalyticsTracker.from(this).logEvent("PartnerBuild_Event", params);
        }
    }

    @Keep
    private ru.pelraro.mailbox.content.Distributor getFirstDistributor() {
        return Distributors.getDistributor(this);
    }

    /**
     * Prompt shown when the only account lacks valid credentials. Sign-in goes to a credentials
     * update for the event's login, and cancel goes to a blank add-account flow.
     */
    private static class SwitchAccountEvent extends SetAccountEvent<SplashScreenActivity> {

        private static final long serialVersionUID = -8353169265988414299L;

        public SwitchAccountEvent(SplashScreenActivity splashScreenActivity, MailboxProfile profile) {
            super(splashScreenActivity, profile);
        }

        @Override
        public void onSignInButtonClick() {
            getActivity().loginAccount(getLogin());
        }

        @Override
        public void onCancelButtonClick() {
            getActivity().startNewAccountFlow();
        }
    }

    /**
     * Wipes stored mail content, the cache, the saved current login and every account of the app's
     * type. It then starts a fresh splash screen before finishing this one, and afterwards
     * refreshes the widget and unregisters push and data-manager registrations.
     */
    private void logoutAndRestart() {
        clearMailContent();
        dataManager.clearCache();
        removeCurrentLogin();
        removeAccounts();
        restartTask();
        finish();
        AppWidgetHelper.refreshWidget(this);
        ((MailApplication) getApplicationContext()).getPushTransport().unregister();
        dataManager.unregisterAll();
    }

    private void removeAccounts() {
        // Removes each account without a callback or handler, so no result of the removal is
        // waited for.
        final Account[] accounts = accountManagerHelper.getAccountsByType("com.my.mail");
        final AccountManagerWrapper accountManager = accountManagerHelper;
        for (Account account : accounts) {
            accountManager.removeAccount(account, (AccountManagerCallback) null, (Handler) null);
        }
    }

    /**
     * Drops the saved current-account login so the restarted splash screen does not pick the
     * removed account.
     */
    private void removeCurrentLogin() {
        final SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(this).edit();
        prefs.remove("cur_account_login");
        prefs.apply();
    }

    /**
     * CLEAR_TOP clears activities above an existing splash instance, and the restart then runs the
     * whole startup anew.
     */
    private void restartTask() {
        Intent intent = SplashScreenActivity.newIntent(this);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * The clear command is wrapped for database execution and run through the app's arbiter.
     */
    private void clearMailContent() {
        DatabaseCommandWrapper.wrap(new ClearMailContentCmd(getApplication(), null))
                .execute(ArbiterProvider.getArbiter(getContext()));
    }

    /**
     * Sorts the profile list and returns true on the first profile that is both valid and present
     * among the account manager's accounts; an empty list gives false.
     */
    private boolean hasMoreValidProfiles() {
        List<MailboxProfile> profiles = dataManager.getAccounts();
        Collections.sort(profiles);
        LOG.d("hasMoreValidProfiles() after sort=" + profiles);
        for (MailboxProfile profile : profiles) {
            AccountManagerWrapper accountManager = Authenticator.getAccountManagerWrapper(getApplication());
            if (profile.isValid(accountManagerHelper) && isProfileRegistered(profile, accountManager)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An account matches when its name equals the profile login exactly, with case-sensitive
     * comparison.
     */
    private boolean isProfileRegistered(final MailboxProfile profile, AccountManagerWrapper accountManager) {
        @SuppressWarnings("unchecked") Collection<Account> accounts = Arrays.asList(accountManager.getAccountsByType("com.my.mail"));
        return CollectionUtils.exists(accounts, new Predicate<Account>() {
            @Override
            public boolean evaluate(Account object) {
                return matchesProfile(object);
            }

            public boolean matchesProfile(Account account) {
                return account.name.equals(profile.getLogin());
            }
        });
    }

    /**
     * Selects the first profile in sorted order that passes isValid and opens the mailbox with it.
     * If none passes, nothing happens and the splash screen stays.
     */
    private void switchToNextAccount() {
        List<MailboxProfile> profiles = dataManager.getAccounts();
        Collections.sort(profiles);
        LOG.d("setNextAccount() accounts after sort() + " + profiles);

        for (MailboxProfile profile : profiles) {
            if (profile.isValid(accountManagerHelper)) {
                dataManager.setAccount(profile);

                LOG.d("setNextAccount() setting next: " + profile.getLogin());

                openSlideStack();
                break;
            }
        }
    }

    /**
     * Removes a pending proceedRunnable so the startup flow never runs on a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(proceedRunnable);
    }

    /**
     * Left without checks, so this entry screen never throws AccessibilityException from here.
     */
    @Override
    protected void checkAccessibility() throws AccessibilityException {
    }

    /**
     * Builds the intent that runStartupFlow treats as the logout branch; the login extra is
     * lowercased there before it is used.
     */
    public static void startLogoutActivity(Context context, String login) {
        Intent logout = SplashScreenActivity.newIntent(context);
        logout.putExtra("account_login", login);
        logout.setAction("ru.pelraro.mailapp.ACTION_LOGOUT");
        logout.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(logout);
    }

    /**
     * Non-static inner class, so its buttons call the activity directly. It is not cancelable,
     * which forces a choice: continue runs logoutAndRestart and cancel closes the activity.
     */
    @SuppressLint("ValidFragment")
    private class NoAccountsDialogFragment extends DialogFragment {

        public static final String TAG = "tag_no_accounts_dialog";

        public NoAccountsDialogFragment() {
            setCancelable(false);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            DialogBuilder builder = new DialogBuilder(getActivity());
            builder.setTitle(getString(R.string.error));
            builder.setMessage(getString(R.string.error_no_profiles_message));
            builder.setPositiveButton(
                    getString(R.string.dialog_continue),
                    new DialogInterface.OnClickListener() {
                        @Override
                        @Analytics
                        public void onClick(DialogInterface dialog, int which) {
                            logoutAndRestart();
                            // When the fragment is no longer added, a bare AnalyticsAware instance
                            // is used, and the instanceof test then skips logging.
                            ContextWrapper context = isAdded() ? getActivity() : new AnalyticsAware();
                            Map<String, String> params = new LinkedHashMap<>();
                            params.put("Action", String.valueOf("Continue"));
                            if (!(context instanceof AnalyticsAware)) {
                                AnalyticsTracker.from(context).logEvent("NoAccountInAccountManager_Action", params);
                            }
                        }
                    }
            );
            builder.setNegativeButton(
                    getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        @Analytics
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().finish();
                            ContextWrapper context = isAdded() ? getActivity() : new AnalyticsAware();
                            Map<String, String> params = new LinkedHashMap<>();
                            params.put("Action", String.valueOf("Cancel"));
                            if (!(context instanceof AnalyticsAware)) {
                                AnalyticsTracker.from(context).logEvent("NoAccountInAccountManager_Action", params);
                            }
                        }
                    }
            );
            // The dialog comes from the builder's result rather than from DialogFragment's
            // default.
            return builder.create().getDialog();
        }
    }


    /**
     * Holds the activity weakly so a listener still registered with the configuration manager does
     * not keep a destroyed activity alive. Load and failure both start the post-resume event, and
     * the listener is removed only when the activity is still alive and not finishing.
     */
    private static class PostResumeListener implements InitConfigurationManager.ConfigurationListener {

        private final WeakReference<SplashScreenActivity> activityRef;

        private PostResumeListener(SplashScreenActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onConfigLoaded() {
            notifyPostResumeReady();
        }

        @Override
        public void onConfigLoadFailed() {
            notifyPostResumeReady();
        }

        private void notifyPostResumeReady() {
            SplashScreenActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                activity.startAccessEvent(new SplashScreenActivity.PostResumeAccessEvent(activity.getOwner()));
                InitConfigurationManager.from(activity.getApplicationContext())
                        .removeConfigListener(this);
            }
        }
    }

    public static Intent newIntent(Context context) {
        return new Intent(context, SplashScreenActivity.class);
    }

    /**
     * Skips the authorized-access check, so it can run before any account is usable. Its action
     * hides the progress views and posts proceedRunnable after the delay from settings.
     */
    private static class PostResumeAccessEvent extends AbstractPostResumeEvent {

        private static final long serialVersionUID = 6950053165241164469L;

        protected PostResumeAccessEvent(OwnerActivity activity) {
            super(activity);
        }

        @Override
        protected ActionBuilderImpl<?> prepareBuilder(AccessCallBackHolder callback, CommonDataManager dataManager) {
            return super.prepareBuilder(callback, dataManager).withoutAuthorizedAccessCheck();
        }

        @NonNull
        @Override
        protected ActionBuilder.AccessAction getAction(final OwnerActivity owner) {
            return new ActionBuilder.AccessAction() {
                @Override
                public void run() {
                    SplashScreenActivity splashScreenActivity = (SplashScreenActivity) owner.getActivity();
                    hideViewById(splashScreenActivity, R.id.progress_bar);
                    hideViewById(splashScreenActivity, R.id.textView);

                    // The delay comes from settings, and onDestroy cancels the posted runnable.
                    splashScreenActivity.handler.postDelayed(splashScreenActivity.proceedRunnable, BaseSettingsActivity.getPostResumeDelay(splashScreenActivity));
                }
            };
        }

        private void hideViewById(Activity activity, int viewId) {
            View view = activity.findViewById(viewId);
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }

        /**
         * Returns false for cancellation, as the other events here do.
         */
        @Override
        public boolean onCancelled() {
            return false;
        }
    }

    /**
     * Keeps the default builder, unlike PostResumeAccessEvent, so the authorized-access check
     * applies before the mailbox opens on return from an interstitial.
     */
    private static class AuthPostResumeAccessEvent extends AbstractPostResumeEvent {

        private static final long serialVersionUID = 6950053165241164469L;

        protected AuthPostResumeAccessEvent(OwnerActivity activity) {
            super(activity);
        }

        @NonNull
        @Override
        protected ActionBuilder.AccessAction getAction(final OwnerActivity owner) {
            return new ActionBuilder.AccessAction() {
                @Override
                public void run() throws AccessibilityException {
                    ((SplashScreenActivity)owner.getActivity()).openSlideStack();
                }
            };
        }

        @Override
        public boolean onCancelled() {
            return false;
        }
    }

    /**
     * Checks access for the given login through a throwaway mailbox context. If checkAccess
     * throws, the mailbox does not open and onEventComplete is not reached.
     */
    private static class CheckAccessEvent extends FragmentAccessEvent<OwnerActivity, EmptyCallHandler> {

        private static final long serialVersionUID = 4238563688110774995L;
        private final String mLogin;

        protected CheckAccessEvent(OwnerActivity owner, String login) {
            super(owner);
            mLogin = login;
        }

        @Override
        public void access(AccessCallBackHolder callback) throws AccessibilityException {
            BaseMailboxContext mailboxContext = new BaseMailboxContext(new MailboxProfile(mLogin));
            new AuthAccess(getAppContextOrThrow(), mailboxContext).checkAccess();
            ((SplashScreenActivity) getOwnerOrThrow().getActivity()).openSlideStack();
            onEventComplete();
        }

        @NonNull
        @Override
        protected EmptyCallHandler getCallHandler(@NonNull OwnerActivity owner) {
            return new EmptyCallHandler();
        }
    }

    /**
     * Shared flow for the post-resume events. access builds the action builder through the
     * overridable prepareBuilder, runs the subclass action through doAction and then marks the
     * event complete.
     */
    private static abstract class AbstractPostResumeEvent extends FragmentAccessEvent<OwnerActivity, EmptyCallHandler> {

        private static final long serialVersionUID = 8837108892653391093L;
        protected AbstractPostResumeEvent(OwnerActivity activity) {
            super(activity);
        }

        @Override
        public void access(@NonNull AccessCallBackHolder callback) throws AccessibilityException {
            OwnerActivity owner = getOwnerOrThrow();
            CommonDataManager dataManager = getDataManagerOrThrow();

            // Subclasses change only the builder setup or the action; the call order stays fixed
            // here.
            prepareBuilder(callback, dataManager).doAction(getAction(owner));
            onEventComplete();
        }

        protected ActionBuilderImpl<?> prepareBuilder(AccessCallBackHolder callback, CommonDataManager dataManager) {
            return new ActionBuilderImpl<>(dataManager.getApplicationContext(), dataManager).withAccessCallBack(callback);
        }

        @NonNull
        @Override
        protected EmptyCallHandler getCallHandler(@NonNull OwnerActivity owner) {
            return new EmptyCallHandler();
        }

        @NonNull
        protected abstract ActionBuilder.AccessAction getAction(final OwnerActivity owner);

        @Override
        public boolean onCancelled() {
            return false;
        }
    }
}
