package ru.pelraro.fragments.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;

import com.my.mail.R;

import ru.pelraro.SignalIndicatorManager;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.uikit.actionbar.ActionBarHelper;

/**
 * Base of the settings screens; its static helpers read the settings the rest of the app obeys.
 */
public abstract class BaseSettingsActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    static final String PREF_KEY_ADS_ENABLED = "dont_use_this_password_jgeVjtimgjvjxm";
    static final String PREF_KEY_POST_RESUME_DELAY = "prefs_key_post_resume_delay";
    static final String PREF_KEY_AVATARS = "prefs_key_appearance_avatar";
    static final String PREF_KEY_SNIPPETS = "prefs_key_appearance_snippets";
    static final String PREF_KEY_ACTION_BAR_MODE = "prefs_key_action_bar_mode";
    static final String PREF_KEY_UNDO_DURATION = "prefs_key_undo_duration";
    static final String PREF_KEY_RATE_DELAY_AFTER_UPDATE = "prefs_key_rate_dialog_delay_after_update";
    static final String PREF_KEY_FORCE_ADD_CONTACT_FOOTER = "prefs_key_force_add_contact_footer";
    static final String PREF_KEY_PUSH_FROM_ALL_FOLDERS = "prefs_key_push_from_all_folders";
    static final String PREF_KEY_OPEN_LINKS_IN_BROWSER = "prefs_key_open_links_in_browser";
    static final String PREF_KEY_DEFAULT_SIGNATURE_PREFIX = "prefs_key_default_signature_";
    static final String PREF_KEY_RATE_MANUAL_LAUNCH = "manual_launch ";
    static final String PREF_KEY_PUSH = "push";
    static final String PREF_KEY_BLIND_COPY = "blind_copy";
    static final String PREF_KEY_SCREEN_ROTATION = "screen_rotation";
    static final String PREF_KEY_SHRINK_DELAY = "prefs_key_db_shrink_delay";
    static final String PREF_KEY_ADS_SETTINGS = "prefs_key_ads_settings_enabled";
    static final String PREF_KEY_LOCAL_PUSHES_FETCH_PERIOD = "prefs_key_local_pushes_fetch_period";

    static final String CATEGORY_GENERAL = "general";
    static final String CATEGORY_NOTIFICATIONS = "notifications";
    static final String CATEGORY_APPEARANCE = "decor";
    static final String CATEGORY_DEBUG = "debug";

    static final long DEFAULT_UNDO_DURATION = 4000L;
    // the sync waits a bit longer than the undo snackbar is shown
    static final long UNDO_TIMEOUT_MARGIN = 1000L;
    // 2592000000 ms = 30 days
    static final long DEFAULT_RATE_DELAY_AFTER_UPDATE = 2592000000L;
    // the shrink waits so the user can leave the app before the database is rebuilt
    static final long DEFAULT_SHRINK_DELAY = 10000L;

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Ads are on unless the setting turns them off.
     */
    public static boolean isAdsEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_KEY_ADS_ENABLED, true);
    }

    /**
     * Milliseconds the splash screen waits before it goes on; none unless set.
     */
    public static long getPostResumeDelay(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(PREF_KEY_POST_RESUME_DELAY, 0L);
    }

    /**
     * Thread mode of the current account.
     */
    public static boolean isThreadsEnabled(Context context) {
        return ThreadPreferenceActivity.isThreadsEnabled(context, CommonDataManager.getLastActiveProfileLogin(context));
    }

    /**
     * Avatars in the mail list; the default comes from resources.
     */
    public static boolean isAvatarsEnabled(Context context) {
        boolean defaultValue = context.getResources().getBoolean(R.bool.prefs_appearance_avatar_default_value);
        return prefs(context).getBoolean(PREF_KEY_AVATARS, defaultValue);
    }

    /**
     * Snippets (first lines of the body) in the mail list; on unless turned off.
     */
    public static boolean isSnippetsEnabled(Context context) {
        return prefs(context).getBoolean(PREF_KEY_SNIPPETS, true);
    }

    public static boolean isAvatarsAndSnippetsEnabled(Context context) {
        return isAvatarsEnabled(context) && isSnippetsEnabled(context);
    }

    /**
     * Rows with avatars and snippets are tall and show the large avatar.
     */
    public static boolean isBigAvatars(Context context) {
        return isAvatarsAndSnippetsEnabled(context);
    }

    /**
     * Toolbar behaviour of the list screens; fixed unless set otherwise.
     */
    public static ActionBarHelper.Mode getActionBarMode(Context context) {
        String mode = prefs(context).getString(PREF_KEY_ACTION_BAR_MODE, null);
        if (mode != null) {
            for (ActionBarHelper.Mode m : ActionBarHelper.Mode.values()) {
                if (m.name().equals(mode)) {
                    return m;
                }
            }
        }
        return ActionBarHelper.Mode.FIXED;
    }

    /**
     * How long (ms) the undo snackbar stays.
     */
    public static long getUndoDuration(Context context) {
        return prefs(context).getLong(PREF_KEY_UNDO_DURATION, DEFAULT_UNDO_DURATION);
    }

    /**
     * How long (ms) a change waits for undo before it is synced: past the end of the snackbar.
     */
    public static long getUndoTimeout(Context context) {
        return getUndoDuration(context) + UNDO_TIMEOUT_MARGIN;
    }

    /**
     * Delay (ms from the first launch) before the rate dialog may show again after an update.
     */
    public static long getRateDialogDelayAfterUpdate(Context context) {
        return prefs(context).getLong(PREF_KEY_RATE_DELAY_AFTER_UPDATE, DEFAULT_RATE_DELAY_AFTER_UPDATE);
    }

    /**
     * The user went to rate the app himself: the rate dialog no longer shows by itself.
     */
    public static void onRateAppClicked(FragmentActivity activity) {
        prefs(activity).edit().putBoolean(PREF_KEY_RATE_MANUAL_LAUNCH, true).apply();
    }

    /**
     * Debug: show the "add contact" footer in every mail.
     */
    public static boolean isAddContactFooterForced(Context context) {
        return prefs(context).getBoolean(PREF_KEY_FORCE_ADD_CONTACT_FOOTER, false);
    }

    /**
     * "Notify of new mail": a new-mail push shows its notification; on unless turned off.
     */
    public static boolean isPushEnabled(Context context) {
        return prefs(context).getBoolean(PREF_KEY_PUSH, true);
    }

    /**
     * "Blind copy to myself": a sent letter carries the account's own address in bcc; off unless set.
     */
    public static boolean isBlindCopyEnabled(Context context) {
        return prefs(context).getBoolean(PREF_KEY_BLIND_COPY, false);
    }

    /**
     * Push for new mail in every folder, not only in the inbox; off unless set.
     */
    public static boolean isPushFromAllFolders(Context context) {
        return prefs(context).getBoolean(PREF_KEY_PUSH_FROM_ALL_FOLDERS, false);
    }

    public static boolean shouldOpenLinksInBrowser(Context context) {
        return prefs(context).getBoolean(PREF_KEY_OPEN_LINKS_IN_BROWSER, false);
    }

    /**
     * The account's default signature, or null when none is set.
     */
    public static String getDefaultSignature(Context context, String login) {
        return prefs(context).getString(PREF_KEY_DEFAULT_SIGNATURE_PREFIX + login, null);
    }

    /**
     * Drops the stored default signature of a removed account.
     */
    public static void removeDefaultSignature(Context context, String login) {
        prefs(context).edit().remove(PREF_KEY_DEFAULT_SIGNATURE_PREFIX + login).apply();
    }

    /**
     * Screen rotation follows the device unless turned off.
     */
    public static boolean isScreenRotationEnabled(Context context) {
        return prefs(context).getBoolean(PREF_KEY_SCREEN_ROTATION, true);
    }

    /**
     * Milliseconds between the "shrink database" tap and the shrink job.
     */
    public static long getShrinkDelay(Context context) {
        return prefs(context).getLong(PREF_KEY_SHRINK_DELAY, DEFAULT_SHRINK_DELAY);
    }

    /**
     * Debug: ads are shown with the settings made on the ads settings screen; off unless set.
     */
    public static boolean isAdsSettingsEnabled(Context context) {
        return prefs(context).getBoolean(PREF_KEY_ADS_SETTINGS, false);
    }

    /**
     * Debug: seconds between local push checks; 0 (unset) keeps the configured period.
     */
    public static int getLocalPushesFetchPeriodOverride(Context context) {
        return prefs(context).getInt(PREF_KEY_LOCAL_PUSHES_FETCH_PERIOD, 0);
    }

    public static String getPushSummary(boolean enabled, Context context) {
        return context.getString(enabled ? R.string.prefs_push_summary_on : R.string.prefs_push_summary_off);
    }

    @Override
    protected void onDestroy() {
        if (getPreferenceScreen() != null) {
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }
        super.onDestroy();
    }

    /**
     * Subclasses that follow changed values override this.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }

    /**
     * A list entry shows its chosen value as summary.
     */
    protected void setupBasePreferences() {
        bindListSummaries(getPreferenceScreen());
    }

    /**
     * Changed values reach onSharedPreferenceChanged until the screen is destroyed.
     */
    protected void setupBaseListeners() {
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    protected void setupGeneralCategory() {
        removeCategoryIfEmpty(CATEGORY_GENERAL);
    }

    /**
     * The push summary follows the switch at once, not only on the next resume.
     */
    protected void setupNotificationsCategory() {
        Preference push = findCategoryPreference(CATEGORY_NOTIFICATIONS, PREF_KEY_PUSH);
        if (push != null) {
            push.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    preference.setSummary(getPushSummary((Boolean) newValue, BaseSettingsActivity.this));
                    return true;
                }
            });
        }
        removeCategoryIfEmpty(CATEGORY_NOTIFICATIONS);
    }

    /**
     * The toolbar mode list offers the modes the toolbar has; its summary, "%s", reads the chosen one
     * (ListPreference puts the chosen entry in its place).
     */
    protected void setupAppearanceCategory() {
        Preference preference = findCategoryPreference(CATEGORY_APPEARANCE, PREF_KEY_ACTION_BAR_MODE);
        if (preference instanceof ListPreference) {
            ListPreference actionBarMode = (ListPreference) preference;
            ActionBarHelper.Mode[] modes = ActionBarHelper.Mode.values();
            CharSequence[] names = new CharSequence[modes.length];
            for (int i = 0; i < modes.length; i++) {
                names[i] = modes[i].name();
            }
            actionBarMode.setEntries(R.array.settings_action_bar_mode_entries);
            actionBarMode.setEntryValues(names);
            if (actionBarMode.getValue() == null) {
                actionBarMode.setValue(getActionBarMode(this).name());
            }
            actionBarMode.setSummary("%s");
        }
        removeCategoryIfEmpty(CATEGORY_APPEARANCE);
    }

    /**
     * Debug entries are shown only in alpha and debug builds.
     */
    protected void setupDebugCategory() {
        Preference debug = findPreference(CATEGORY_DEBUG);
        if (debug != null && !SignalIndicatorManager.isAlphaOrDebugBuild()) {
            getPreferenceScreen().removePreference(debug);
        }
    }

    /**
     * The settings screen itself turns as soon as the rotation choice changes.
     */
    protected void setupScreenRotationPreference() {
        Preference rotation = findCategoryPreference(CATEGORY_GENERAL, PREF_KEY_SCREEN_ROTATION);
        if (rotation != null) {
            rotation.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    applyOrientation((Boolean) newValue);
                    return true;
                }
            });
        }
        applyOrientation(isScreenRotationEnabled(this));
    }

    private void applyOrientation(boolean rotationEnabled) {
        setRequestedOrientation(rotationEnabled
                ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                : ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    /**
     * Removes the entry from its category; a missing category or entry is skipped.
     */
    protected void hidePreference(String category, String key) {
        PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference(category);
        if (preferenceCategory != null) {
            Preference preference = preferenceCategory.findPreference(key);
            if (preference != null) {
                preferenceCategory.removePreference(preference);
            }
        }
    }

    /**
     * The entry of that key inside the category, or null when either is missing.
     */
    protected Preference findCategoryPreference(String category, String key) {
        PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference(category);
        return preferenceCategory == null ? null : preferenceCategory.findPreference(key);
    }

    private void removeCategoryIfEmpty(String category) {
        PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference(category);
        if (preferenceCategory != null && preferenceCategory.getPreferenceCount() == 0) {
            getPreferenceScreen().removePreference(preferenceCategory);
        }
    }

    private static void bindListSummaries(PreferenceGroup group) {
        if (group == null) {
            return;
        }
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            if (preference instanceof PreferenceGroup) {
                bindListSummaries((PreferenceGroup) preference);
            } else if (preference instanceof ListPreference && preference.getSummary() == null) {
                preference.setSummary(((ListPreference) preference).getEntry());
            }
        }
    }
}
