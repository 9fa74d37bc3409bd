package ru.pelraro.fragments.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;

import com.my.mail.R;

import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.uikit.actionbar.ActionBarHelper;

/**
 * Base of the settings screens; its static helpers read the settings the rest of the app obeys.
 */
public abstract class BaseSettingsActivity extends PreferenceActivity {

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

    static final long DEFAULT_UNDO_DURATION = 4000L;
    // the sync waits a bit longer than the undo snackbar is shown
    static final long UNDO_TIMEOUT_MARGIN = 1000L;
    // 2592000000 ms = 30 days
    static final long DEFAULT_RATE_DELAY_AFTER_UPDATE = 2592000000L;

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
     * Push for new mail in every folder, not only in the inbox; off unless set.
     */
    public static boolean isPushFromAllFolders(Context context) {
        return prefs(context).getBoolean(PREF_KEY_PUSH_FROM_ALL_FOLDERS, false);
    }

    public static boolean shouldOpenLinksInBrowser(Context context) {
        return prefs(context).getBoolean(PREF_KEY_OPEN_LINKS_IN_BROWSER, false);
    }

    /**
     * Drops the stored default signature of a removed account.
     */
    public static void removeDefaultSignature(Context context, String login) {
        prefs(context).edit().remove(PREF_KEY_DEFAULT_SIGNATURE_PREFIX + login).apply();
    }
}
