/*
 * Builds the app's main settings screen from a preference resource, then adjusts it: it hides or
 * removes entries that the configuration, account features or device state rule out, fills
 * entries' launch intents with URLs, and attaches listeners that send analytics or run debug
 * actions. The resource is inflated in onCreate before any lookup by key. onResume then refreshes
 * summaries and which entries are enabled. Preference changes arrive in onSharedPreferenceChanged
 * and are routed by key; contact permission results feed back into the address book checkbox.
 * After the list adapter reports ready, it is wrapped so that one promoted item can be highlighted
 * and tracked. A Credentials API client is built in onCreate, connected in onStart and
 * disconnected in onStop; the debug Smart Lock entries use it.
 */
package ru.pelraro.fragments.settings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.ListPreference;
import android.preference.PreferenceCategory;
import android.provider.ContactsContract;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.my.mail.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;

import ru.pelraro.config.ConfigurationRepository;
import ru.pelraro.ImageLoaderRepository;
import ru.pelraro.MailApplication;
import ru.pelraro.SignalIndicatorManager;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.fragments.settings.pin.ProtectionSettingsActivity;
import ru.pelraro.mailapp.DomainPredicate;
import ru.pelraro.mailapp.SettingsLoader;
import ru.pelraro.mailapp.promohighlight.HighlightStore;
import ru.pelraro.mailbox.arbiter.ArbiterCallback;
import ru.pelraro.mailbox.cmd.ThreadSchedulers;
import ru.pelraro.mailbox.cmd.server.PreferenceHostProvider;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.update.service.ShrinkJob;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.uikit.dialog.alert.DialogBuilder;
import ru.pelraro.util.ErrorInfoBuilder;
import ru.pelraro.util.ErrorReporter;
import ru.pelraro.util.SnackbarFactory;
import ru.pelraro.util.scheduling.JobDispatcher;
import ru.pelraro.util.scheduling.JobParams;
import ru.pelraro.utils.Locator;
import ru.pelraro.utils.ScreenRotationUtils;
import ru.pelraro.utils.safeutils.ActivityResolver;

public class SettingsActivity extends BaseSettingsActivity
        implements PreferenceListAdapter.PreferenceListAdapterListener {

    /**
     * Built in onCreate, connected in onStart and disconnected in onStop; the save dialog works
     * only while it is connected.
     */
    private GoogleApiClient googleApiClient;
    /**
     * Supplies the item to highlight and the scroll flag; it is also told once the highlighted
     * item has been clicked.
     */
    private HighlightStore highlightStore;

    @Override
    @SuppressLint("NewApi")
    @Analytics
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Located before the list adapter is created, because onAdapterReady and the click
        // listener read this store.
        highlightStore = Locator.from(getApplicationContext()).locate(HighlightStore.class);
        // Must run before every setup call below, because they all look entries up by key in the
        // inflated hierarchy.
        addPreferencesFromResource(R.xml.preference);
        initPreferences();
        setupGeneralCategory();
        setupNotificationsCategory();
        setupAppearanceCategory();
        setupDebugCategory();
        hideMyComAccountPreferences();
        updatePersonalDataPreference();
        setupSecuritySettings();
        setupManageSubscriptions();
        setupMyDocuments();
        setupScreenRotation();
        // The client is only built here; onStart connects it, so it is not usable until that
        // asynchronous connect finishes.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Auth.CREDENTIALS_API)
                .build();
        // The activity is passed as the adapter's listener, so onAdapterReady later replaces this
        // adapter with a highlighting wrapper.
        getListView().setAdapter(new PreferenceListAdapter(this));
        // A LinkedHashMap keeps the parameters in insertion order: Archive, Settings_Pin, TouchID.
        final Map<String, String> params = new LinkedHashMap<>();
        params.put("Archive", String.valueOf(isArchiveEnabled()));
        params.put("Settings_Pin", String.valueOf(isPinEnabled()));
        params.put("TouchID", String.valueOf(isFingerPrintEnabled()));
        // The cast to Object lets the instanceof check compile against an unrelated interface; the
        // event is sent only when the activity is not AnalyticsAware.
        if (!((Object) this instanceof AnalyticsAware)) {
            AnalyticsTracker.from(this)
                    .sendEvent("Settings_View", params);
        }
    }

    private void updatePersonalDataPreference() {
        // Both conditions must hold: the configuration shows the denial option and at least one
        // account supports the feature. Otherwise the entry is hidden from the "decor" category.
        boolean isPersonalDataEnabled =
                getConfiguration().isPersonalDataProcessingDenialVisible()
                && isFeatureEnabled(MailFeature.DENY_PERSONAL_DATA_PROCESSING);
        if (!isPersonalDataEnabled) {
            hidePreference("decor", "prefs_key_appearance_personal_data_processing");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        googleApiClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        googleApiClient.disconnect();
    }

    private void updateAddressBookPreference() {
        boolean isAddressBookEnabled = isFeatureEnabled(MailFeature.ADDRESS_BOOK);
        boolean hasContactsPermissions = Permission.READ_CONTACTS.isGranted(this);
        // Named as it stands, this is true when READ_CONTACTS can still be requested, because it
        // negates cannotBeRequested.
        boolean noReadContactsPermissionOnDevice = !Permission.READ_CONTACTS.cannotBeRequested(this);
        // Example: feature on, permission not granted but still requestable gives enabled (the
        // user can be prompted). Feature on, not granted and not requestable gives disabled.
        boolean isEnabled = isAddressBookEnabled && (hasContactsPermissions || noReadContactsPermissionOnDevice);

        // Assumes this key is present in the inflated resource; the cast requires it to be a
        // CheckBoxPreference.
        final CheckBoxPreference addressBookPreference = (CheckBoxPreference) findPreference("addressbook_sync");
        addressBookPreference.setEnabled(isEnabled);
        if (!isEnabled) {
            addressBookPreference.setChecked(false);
        } else {
            // A stored "checked" survives only while READ_CONTACTS is actually granted, so a
            // revoked permission unchecks the box.
            addressBookPreference.setChecked(addressBookPreference.isChecked() && hasContactsPermissions);
        }
    }

    private void hideMyComAccountPreferences() {
        final CommonDataManager dataManager = CommonDataManager.from(getApplicationContext());
        // The three account entries below are removed unless such an account exists;
        // removePreference ignores a missing category or key.
        if (!dataManager.hasMyComAccount(this)) {
            removePreference("accounts", "security");
            removePreference("accounts", "delete_account");
            removePreference("accounts", "change_phone_number");
        }
    }

    private void setupSecuritySettings() {
        Configuration configuration = getConfiguration();
        CommonDataManager manager = CommonDataManager.from(getApplicationContext());
        List<MailboxProfile> accounts = manager.getAccounts();
        // Keeps only accounts whose domain matches the configured security domains; the filter
        // changes the list returned by getAccounts in place.
        CollectionUtils.filter(accounts, new DomainPredicate(configuration.getSecuritySettingsDomains()));
        // The entry is removed when the URL is empty or no account matches. Otherwise its existing
        // launch intent receives the URL and the domain pattern under "acc_regexp".
        if (TextUtils.isEmpty(configuration.getSecuritySettingsUrl()) || accounts.isEmpty()) {
            removePreference("accounts", "security_phone_settings");
            return;
        }
        PreferenceCategory category = (PreferenceCategory) findPreference("accounts");
        if (category != null) {
            Preference preference = category.findPreference("security_phone_settings");
            if (preference != null) {
                Intent intent = preference.getIntent();
                if (intent != null) {
                    intent.putExtra(
                            getString(R.string.extra_url),
                            configuration.getSecuritySettingsUrl());
                    intent.putExtra("acc_regexp", configuration.getSecuritySettingsDomains());
                }
            }
        }
    }

    /**
     * Removes the entry from its category's hierarchy, where hidePreference is a separate
     * base-class operation. Each lookup is null-checked, so an absent category or key does
     * nothing.
     */
    private void removePreference(String category, String key) {
        PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference(category);
        if (preferenceCategory != null) {
            Preference securityPreference = preferenceCategory.findPreference(key);
            if (securityPreference != null) {
                preferenceCategory.removePreference(securityPreference);
            }
        }
    }

    private void setupManageSubscriptions() {
        Configuration configuration = getConfiguration();
        String cleanMasterUrl = configuration.getCleanMasterUrl();
        // With no URL configured the entry is hidden. Otherwise its intent carries the URL, which
        // assumes the entry defines an intent in the resource.
        if (TextUtils.isEmpty(cleanMasterUrl)) {
            hidePreference("general", "manage_subscriptions");
        } else {
            Preference preference = findCategoryPreference("general", "manage_subscriptions");
            if (preference != null) {
                preference.getIntent().putExtra(getString(R.string.extra_url), cleanMasterUrl);
            }
        }
    }

    /**
     * My documents opens the mail service's documents page, on the host the app's requests go to.
     */
    private void setupMyDocuments() {
        Preference preference = findCategoryPreference("general", "my_documents");
        if (preference != null) {
            preference.getIntent().putExtra(getString(R.string.extra_url), new PreferenceHostProvider(getApplicationContext(),
                    "new_mail_api", R.string.new_mail_api_defualt_scheme, R.string.new_mail_api_default_host)
                    .getUrlBuilder().appendEncodedPath("payments/documents").build().toString());
        }
    }

    private void setupScreenRotation() {
        // When rotation is locked the choice has no effect, so the entry is hidden instead of
        // being set up.
        if (ScreenRotationUtils.isRotationLocked()) {
            hidePreference("general", "screen_rotation");
        } else {
            setupScreenRotationPreference();
        }
    }

    /**
     * Protected and called from onCreate before the category setup steps, so a subclass can extend
     * this list. Each step looks up its entry by key.
     */
    protected void initPreferences() {
        setupBasePreferences();
        setupBaseListeners();
        setupHelpLinkPreference();
        setupDbShrinkPreference();
        setupSmartLockPreferences();
        setupAvatarPreference();
        setupSnippetsPreference();
        setupAdsPreference();
        setupBlindCopyPreference();
        setupCrashPreference();
        setupErrorReportPreference();
        setupSignalIndicatorPreference();
        setupClearConfigOverride();
    }

    private void setupClearConfigOverride() {
        Preference clearPreference = findPreference("prefs_key_clear_config_overriding");
        if (clearPreference != null) {
            clearPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    SettingsLoader settingsLoader = new SettingsLoader(getApplicationContext());
                    // Uploads empty settings to drop any overriding configuration. The result is
                    // observed on the main thread, so the Toast is shown from the UI thread.
                    settingsLoader.uploadEmptySettings().observe(ThreadSchedulers.mainThread(), new ArbiterCallback<Boolean>() {
                        @Override
                        public void onDone(Boolean result) {
                            // Boolean.TRUE.equals treats a null result as failure, as well as
                            // false.
                            Toast.makeText(getApplicationContext(), Boolean.TRUE.equals(result) ? "Overridden configuration removed"
                                    : "Failed to remove overridden configuration", Toast.LENGTH_SHORT).show();
                        }
                    });
                    // Returning true marks the click as handled.
                    return true;
                }
            });
        }
    }

    private void setupSnippetsPreference() {
        Preference snippets = findPreference("prefs_key_appearance_snippets");
        // Assumes the entry exists, since no null check is made before the listener is attached.
        snippets.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            @Analytics
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                final Map<String, String> params = new LinkedHashMap<>();
                // newValue is the value being set, recorded as its string form, for example "true"
                // or "false" for a checkbox.
                params.put("State", String.valueOf(newValue));
                if (!((Object) SettingsActivity.this instanceof AnalyticsAware)) {
                    AnalyticsTracker.from(SettingsActivity.this).sendEvent("MessageList_Snippets_State", params);
                }
                // Returning true accepts the change, so the framework stores the new value after
                // the event is sent.
                return true;
            }
        });
    }

    private void setupBlindCopyPreference() {
        final Preference preference = findPreference("blind_copy");
        // Like the snippets listener, this one only records the new value as "Action" and always
        // accepts the change.
        preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            @Analytics
            public boolean onPreferenceChange(Preference p, Object newValue) {
                final Map<String, String> params = new LinkedHashMap<>();
                params.put("Action", String.valueOf(newValue));
                if (!((Object) SettingsActivity.this instanceof AnalyticsAware)) {
                    AnalyticsTracker.from(SettingsActivity.this)
                            .sendEvent("Settings_bcc_Action", params);
                }
                return true;
            }
        });

    }

    // Debug preference that crashes the app on purpose
    private void setupCrashPreference() {
        // The key is used as it stands; when the entry is absent from the inflated resource,
        // nothing is attached.
        Preference crashPreference = findPreference("tratatata");
        if (crashPreference == null) {
            return;
        }
        crashPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The exception escapes the click callback uncaught on the UI thread, which ends
                // the process.
                throw new IllegalStateException();
            }
        });
    }

    // Debug preference that sends a test error report
    private void setupErrorReportPreference() {
        Preference errorReportPreference = findPreference("tratatatatam");
        if (errorReportPreference == null) {
            return;
        }
        errorReportPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Reports under the "test" tag with a fixed message, a fresh RuntimeException as
                // cause, and combined info: a constant text line followed by app details.
                ErrorReporter.from(getApplicationContext(), "test")
                        .report("Test assertion",
                                new RuntimeException("Cause message"),
                                ErrorInfoBuilder.combine(
                                        ErrorInfoBuilder.text("Constant description\n"),
                                        ErrorInfoBuilder.appInfo(getApplicationContext())));
                return true;
            }
        });
    }

    private void setupAvatarPreference() {
        Preference avatar = findPreference("prefs_key_appearance_avatar");
        // Assumes the entry exists; it sends the avatar toggle state and accepts the change.
        avatar.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            @Analytics
            public boolean onPreferenceChange(Preference p, Object newValue) {
                final Map<String, String> params = new LinkedHashMap<>();
                params.put("State", String.valueOf(newValue));
                if (!((Object) SettingsActivity.this instanceof AnalyticsAware)) {
                    AnalyticsTracker.from(SettingsActivity.this)
                            .sendEvent("MessageList_Avatars_State", params);
                }
                return true;
            }
        });
    }

    private void setupAdsPreference() {
        // The key is used as it stands. The listener is attached only if the entry is present, and
        // it reports the new state as "Settings_Ads_Action".
        Preference preference = findPreference("dont_use_this_password_jgeVjtimgjvjxm");
        if (preference != null) {
            preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                @Analytics
                public boolean onPreferenceChange(Preference p, Object newValue) {
                    final Map<String, String> params = new LinkedHashMap<>();
                    params.put("State", String.valueOf(newValue));
                    if (!((Object) SettingsActivity.this instanceof AnalyticsAware)) {
                        AnalyticsTracker.from(SettingsActivity.this)
                                .sendEvent("Settings_Ads_Action", params);
                    }
                    return true;
                }
            });
        }
    }

    private void setupDbShrinkPreference() {
        Preference dbShrink = findPreference("db_shrink");
        if (dbShrink != null) {
            dbShrink.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The Handler is created during a click on the UI thread, so the runnable runs
                    // there after the delay from getShrinkDelay.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            final JobDispatcher dispatcher = Locator.from(getApplicationContext()).locate(JobDispatcher.class);
                            // A one-off job that replaces any pending one with the same identity,
                            // so repeated clicks do not queue several shrink jobs.
                            dispatcher.schedule(new JobParams.Builder(new ShrinkJob()).setOneOff().setReplaceCurrent().build());
                        }
                    }, getShrinkDelay(getApplicationContext()));
                    return true;
                }
            });
        }
    }

    private void setupSignalIndicatorPreference() {
        Preference signalIndicator = findPreference("is_signal_indicator");
        // On other builds the entry keeps its default behaviour and the manager is never told
        // about changes.
        if (signalIndicator != null && SignalIndicatorManager.isAlphaOrDebugBuild()) {
            signalIndicator.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The cast assumes a boolean-valued entry such as a checkbox; any other value
                    // type would fail here.
                    boolean enabled = ((Boolean) newValue).booleanValue();
                    Locator.from(getApplication()).locate(SignalIndicatorManager.class).setIndicatorsEnabled(enabled);
                    return true;
                }
            });
        }
    }

    // Debug preferences for testing Smart Lock credential saving
    private void setupSmartLockPreferences() {
        Preference saveToSmartLock = findPreference("save_to_smart_lock");
        if (saveToSmartLock != null) {
            // The first entry saves the current mailbox login together with the password stored in
            // the AccountManager. The other two use fixed credentials.
            String login = getMailboxLogin();
            saveToSmartLock.setOnPreferenceClickListener(new SmartLockClickListener(login, getSavedPassword(login)));
        }
        Preference saveWrongAccountToSmartLock = findPreference("save_wrong_account_to_smart_lock");
        if (saveWrongAccountToSmartLock != null) {
            saveWrongAccountToSmartLock.setOnPreferenceClickListener(new SmartLockClickListener("wrong_account", "123"));
        }
        Preference saveAccountWithWrongPassToSmartLock = findPreference("save_account_with_wrong_pass");
        if (saveAccountWithWrongPassToSmartLock != null) {
            saveAccountWithWrongPassToSmartLock.setOnPreferenceClickListener(new SmartLockClickListener("test_account@company.example", "123"));
        }
    }

    private String getSavedPassword(String login) {
        AccountManager accountManager = AccountManager.get(getApplicationContext());
        // The Account is built from the login and the app's account type; the result is whatever
        // password the AccountManager holds for that account, read once when the screen is set up.
        return accountManager.getPassword(new Account(login, "com.my.mail"));
    }

    private void setupHelpLinkPreference() {
        Preference helpLinkPreference = findPreference("help_link");
        if (helpLinkPreference != null) {
            helpLinkPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    openHelpLink(preference);
                    return true;
                }
            });
        }
    }

    @Analytics
    private void openHelpLink(Preference preference) {
        // Resolves the entry's intent to an activity, with null as the fallback when nothing can
        // handle it.
        ComponentName componentName = ActivityResolver
                .from(getBaseContext())
                .resolveActivity(preference.getIntent())
                .withDefault(null)
                .call();

        // Without a handler, starting the intent would throw, so an error snackbar is shown
        // instead.
        if (componentName == null) {
            SnackbarFactory.from(getApplicationContext()).builder()
                    .error()
                    .message(R.string.no_browser_to_open_link)
                    .show();
        } else {
            startActivity(preference.getIntent());
        }
        // The help event is sent with empty parameters whether or not a browser was found.
        final Map<String, String> params = new LinkedHashMap<>();
        if (!((Object) this instanceof AnalyticsAware)) {
            AnalyticsTracker.from(this)
                    .sendEvent("Settings_Help_Action", params);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, so summaries, feature flags and contact
        // permission state reflect any changes made while away.
        updateSummaries();
        setFeaturePreferenceEnabled("folders", MailFeature.EDIT_FOLDERS_LIST);
        setFeaturePreferenceEnabled("my_documents", MailFeature.PAYMENTS);
        setFeaturePreferenceEnabled("manage_subscriptions", MailFeature.MANAGE_SUBSCRIPTIONS);
        setFeaturePreferenceEnabled("filters", MailFeature.FILTERS);
        setFeaturePreferenceEnabled("name_and_avatar", MailFeature.USER_DATA);
        updateAddressBookPreference();
    }

    @NonNull
    private Configuration getConfiguration() {
        return ConfigurationRepository.from(this).getConfiguration();
    }

    /**
     * A missing key is ignored. When no account supports the feature, the entry stays visible but
     * disabled.
     */
    private void setFeaturePreferenceEnabled(String key, MailFeature mailFeature) {
        boolean isEnabled = isFeatureEnabled(mailFeature);
        Preference preference = findPreference(key);
        if (preference != null) {
            preference.setEnabled(isEnabled);
        }
    }

    /**
     * ORs support across all accounts, so a single supporting account is enough. Example: accounts
     * A (no) and B (yes) give true; no accounts give false.
     */
    private boolean isFeatureEnabled(MailFeature mailFeature) {
        final CommonDataManager dataManager = CommonDataManager.from(getApplicationContext());
        boolean isFeatureSupported = false;
        for (MailboxProfile account : dataManager.getAccounts()) {
            isFeatureSupported |= dataManager.isFeatureSupported(account.getLogin(), mailFeature, this);
        }
        return isFeatureSupported;
    }

    /**
     * Each summary is recomputed from the current stored value.
     */
    private void updateSummaries() {
        updatePushSummary();
        updatePrefetchAttachSummary();
        updateShowImagesSummary();
    }

    /**
     * Routes each changed key to its handler; any other key is ignored here.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("addressbook_sync")) {
            syncAddressBookPermissions(sharedPreferences);
        } else if (key.equals("prefs_key_prefetch_attach")) {
            updatePrefetchAttachSummary();
        } else if (key.equals("show_images_settings_pref")){
            updateShowImagesSummary();
        } else if (key.equals("db_shrink_alarm")) {
            // Reads the checkbox, which already holds the new value, and turns the application's
            // shrink scheduler on or off to match it.
            CheckBoxPreference checkBoxPreference = (CheckBoxPreference) findPreference("db_shrink_alarm");
            MailApplication application = (MailApplication) getApplicationContext();
            if (checkBoxPreference.isChecked()) {
                application.enableShrinkScheduler();
            } else {
                application.disableShrinkScheduler();
            }
        } else if ("ru.pelraro.avatar_reload_period_override".equals(key)) {
            // Restarts the image loaders so a new avatar reload period takes effect.
            ImageLoaderRepository.from(this).startAll();
        } else if ("ru.pelraro.key_pref_push_poll_time_override".equals(key)) {
            // Reschedules local push polling with the changed poll time.
            CommonDataManager.from(this).scheduleLocalPushPolling();
        }
    }

    private void syncAddressBookPermissions(SharedPreferences sharedPreferences) {
        // Falls back to the resource default when no value is stored.
        boolean isEnabled = sharedPreferences.getBoolean(
                "addressbook_sync",
                getResources().getBoolean(R.bool.prefs_addressbook_sync));
        List<Permission> permissions = new ArrayList<>();
        // Only permissions that still need asking are collected, WRITE first, then READ; when the
        // sync is off both checks are skipped.
        if (isEnabled && Permission.WRITE_CONTACTS.shouldBeRequested(this)) {
            permissions.add(Permission.WRITE_CONTACTS);
        }
        if (isEnabled && Permission.READ_CONTACTS.shouldBeRequested(this)) {
            permissions.add(Permission.READ_CONTACTS);
        }
        // An empty list leads to a sync on the system contacts authority. This happens both when
        // the sync is off and when nothing needs asking.
        if (permissions.isEmpty()) {
            requestDefaultContactsSync();
        } else {
            requestContactPermissions(permissions, RequestCode.GET_CONTACTS_PERMISSION);
        }
    }

    /**
     * Runtime permission requests exist from API 23, the level this method is marked for.
     */
    @TargetApi(23)
    protected void requestContactPermissions(List<Permission> permissions, RequestCode requestCode) {
        // Converts the Permission values to platform permission names in list order, and passes
        // the request code's id so the result can be matched.
        String[] permissionInArray = Permission.permissionsToNames(this, permissions);
        requestPermissions(permissionInArray, requestCode.id());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is not checked, so any permission result reaches the address book logic
        // below.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Re-evaluates enabled and checked state first, because the grant may have changed.
        updateAddressBookPreference();
        // Both READ and WRITE are required for the app's contacts sync; if either is missing the
        // box is unchecked.
        boolean hasContactsPermission = Permission.READ_CONTACTS.isGranted(this) &&
                Permission.WRITE_CONTACTS.isGranted(this);
        if (hasContactsPermission) {
            requestContactsSync();
        } else {
            setAddressBookChecked(false);
        }
    }

    /**
     * setChecked also stores the value when the entry is persistent, so the stored setting stays
     * in step with the checkbox.
     */
    private void setAddressBookChecked(boolean addressBookChecked) {
        final CheckBoxPreference addressBookPreference = (CheckBoxPreference) findPreference("addressbook_sync");
        addressBookPreference.setChecked(addressBookChecked);
    }

    private void requestContactsSync() {
        // Starts an urgent sync for the app's own contacts authority string.
        CommonDataManager
                .from(getApplicationContext())
                .requestUrgentSync("com.my.mailbox.contacts");
    }

    private void requestDefaultContactsSync() {
        CommonDataManager
                .from(getApplicationContext())
                .requestUrgentSync(ContactsContract.AUTHORITY);
    }

    private void updatePushSummary() {
        // The stored push flag defaults to true when missing; getPushSummary turns it into the
        // summary text.
        findPreference("push")
                .setSummary(getPushSummary(
                        getPreferenceScreen().getSharedPreferences().getBoolean(
                                "push",
                                true),
                        this));
    }

    private void updatePrefetchAttachSummary() {
        ListPreference pref = (ListPreference) findPreference("prefs_key_prefetch_attach");
        // The summary shows the label of the selected value; getEntry returns null if the stored
        // value matches no entry.
        pref.setSummary(pref.getEntry());
    }

    private void updateShowImagesSummary() {
        ListPreference pref = (ListPreference) findPreference("show_images_settings_pref");
        pref.setSummary(pref.getEntry());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Maps the raw request code back to the RequestCode enum before switching on it.
        final RequestCode rc = RequestCode.from(requestCode);
        switch (rc) {
            case VALIDATE_PIN_BEFORE_ENTER_SETTINGS:
                if (resultCode == RESULT_OK) {
                    // The PIN check must return RESULT_OK before the protection settings open; a
                    // cancelled check leaves the screen as it is.
                    openProtectionSettings();
                }
                break;
            // Arrives after saveCredentials started a resolution, such as a confirmation screen,
            // for a save that needed the user's consent.
            case SAVE_SMART_LOCK_ACCOUNT:
                if (resultCode == RESULT_OK) {
                    Toast.makeText(this, "Credentials saved", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "Canceled by user", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    private void openProtectionSettings() {
        Intent protectionSettings = new Intent(this, ProtectionSettingsActivity.class);
        startActivity(protectionSettings);
    }

    private void saveCredentials(String id, String password) {
        // A null password builds a login-only credential; that is the "Only login" dialog choice.
        Credential credential = new Credential.Builder(id)
                .setPassword(password)
                .build();

        Auth.CredentialsApi.save(googleApiClient, credential).setResultCallback(
                new ResultCallback<Result>() {
                    @Override
                    public void onResult(@NonNull Result result) {
                        Status status = result.getStatus();
                        // Success shows a toast at once. A failure that has a resolution starts
                        // it, and its outcome then comes back through onActivityResult.
                        if (status.isSuccess()) {
                            Toast.makeText(SettingsActivity.this, "Credentials saved", Toast.LENGTH_SHORT).show();
                        } else {
                            if (status.hasResolution()) {
                                try {
                                    status.startResolutionForResult(SettingsActivity.this, RequestCode.SAVE_SMART_LOCK_ACCOUNT.id());
                                } catch (IntentSender.SendIntentException e) {
                                    Toast.makeText(SettingsActivity.this, "Save failed", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(SettingsActivity.this, "Save failed", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
    }

    private String getMailboxLogin() {
        CommonDataManager commonDataManager = CommonDataManager.from(getApplicationContext());
        // Uses the login of the profile in the current mailbox context, not the list of all
        // accounts.
        return commonDataManager.getMailboxContext().getProfile().getLogin();
    }

    @Keep
    private boolean isArchiveEnabled() {
        return ProtectionSettingsActivity.isArchiveEnabled(this);
    }

    @Keep
    private boolean isPinEnabled() {
        // Supplies the Settings_Pin value in onCreate's view event.
        return ProtectionSettingsActivity.isPinEnabled(this);
    }

    @Keep
    private boolean isFingerPrintEnabled() {
        // Supplies the TouchID value in onCreate's view event.
        return ProtectionSettingsActivity.isFingerprintEnabled(this);
    }

    @Override
    public void onAdapterReady() {
        // Wraps the adapter currently on the list, so the original rows are kept and the highlight
        // is drawn on top of them.
        final HighlightAdapter adapter = new HighlightAdapter(this, getListView().getAdapter());
        final int highlightPosition = findHighlightPosition(adapter);
        adapter.setHighlightPosition(highlightPosition);
        getListView().setAdapter(adapter);
        // The existing item click listener is passed in and called first, so normal navigation
        // still happens before the click is tracked.
        getListView().setOnItemClickListener(new HighlightClickListener(getListView().getOnItemClickListener(),
                highlightStore.getSettingsHighlight(),
                highlightPosition));
        // -1 means no highlight. The scroll is posted so that it runs after the list has laid out
        // the new adapter.
        if (highlightPosition != -1 && highlightStore.isScrollToItemHighlighted()) {
            getListView().post(new Runnable() {
                @Override
                public void run() {
                    getListView().smoothScrollToPosition(highlightPosition);
                }
            });
        }
    }

    /**
     * Matches by object identity against the adapter's items. It returns -1 when there is no
     * highlight item, its entry is missing, or the entry is not among the list rows.
     */
    private int findHighlightPosition(ListAdapter adapter) {
        final HighlightStore.HighlightItem item = highlightStore.getSettingsHighlight();
        if (item != null) {
            Preference preference = findCategoryPreference(item.getCategory(), item.getKey());
            if (preference != null) {
                for (int i = 0; i < adapter.getCount(); i++) {
                    if (adapter.getItem(i) == preference) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Holds one login and password pair per debug entry; the dialog lets the user save it with or
     * without the password.
     */
    private class SmartLockClickListener implements Preference.OnPreferenceClickListener {
        private final String login;
        private final String password;

        private SmartLockClickListener(String login, String password) {
            this.login = login;
            this.password = password;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // The client connects asynchronously from onStart, so a click before that completes
            // only shows a toast.
            if (googleApiClient.isConnected()) {
                new DialogBuilder(SettingsActivity.this)
                        .setTitle("Save to SmartLock")
                        .setMessage("Save account \"" + login + "\" to SmartLock?")
                        .setPositiveButton("With Pass", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                saveCredentials(login, password);
                            }
                        })
                        .setNegativeButton("Only login", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                saveCredentials(login, null);
                            }
                        })
                        .show();
            } else {
                Toast.makeText(SettingsActivity.this, "GoogleAliClient not connected yet", Toast.LENGTH_SHORT).show();
            }
            return true;
        }
    }

    /**
     * Sends every item click to the previous listener, tracks it, and clears the highlight after
     * the first click on the highlighted row.
     */
    private class HighlightClickListener implements AdapterView.OnItemClickListener {
        @Nullable
        private final AdapterView.OnItemClickListener delegate;
        @Nullable
        private final HighlightStore.HighlightItem highlightItem;
        /**
         * Not final: it is set to -1 after the first highlighted click, so later clicks on the
         * same row count as normal.
         */
        private int highlightPosition;

        HighlightClickListener(@Nullable AdapterView.OnItemClickListener delegate,
                               @Nullable HighlightStore.HighlightItem highlightItem,
                               int highlightPosition) {
            this.delegate = delegate;
            this.highlightItem = highlightItem;
            this.highlightPosition = highlightPosition;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (delegate != null) {
                delegate.onItemClick(parent, view, position, id);
            }
            // Example: with highlight position 3, a click at 3 is tracked as highlighted; after
            // the reset, a click at 3 is not.
            final boolean highlighted = position == highlightPosition;
            final String item = getItemKey(position);
            trackItemClick(getApplicationContext(), highlighted, item);
            if (highlighted) {
                highlightStore.markHighlightPromoted(highlightItem);
                // The parent's adapter is the HighlightAdapter installed in onAdapterReady, which
                // makes this cast valid.
                resetHighlight((HighlightAdapter) parent.getAdapter());
                highlightPosition = -1;
            }
        }

        private void resetHighlight(HighlightAdapter adapter) {
            adapter.setHighlightPosition(-1);
            // Refreshes the adapter so the row is redrawn without the highlight.
            adapter.refresh();
        }

        /**
         * Rows that are not preferences, or preferences without a key, are reported as "unknown".
         */
        private String getItemKey(int position) {
            final Object item = getListView().getAdapter().getItem(position);
            if (item instanceof Preference) {
                Preference preference = (Preference) item;
                if (preference.getKey() != null) {
                    return preference.getKey();
                }
            }
            return "unknown";
        }

        @Analytics
        private void trackItemClick(Context context, boolean highlighted, String item) {
            final Map<String, String> params = new LinkedHashMap<>();
            params.put("highlighted", String.valueOf(highlighted));
            params.put("item", String.valueOf(item));
            // Uses the passed context rather than the activity for the AnalyticsAware check; the
            // event carries the highlight flag and item key.
            if (!(context instanceof AnalyticsAware)) {
                AnalyticsTracker.from(context)
                        .sendEvent("ClickSettingsItem_Action", params);
            }
        }
    }
}
