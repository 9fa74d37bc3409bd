package ru.pelraro.fragments.settings;

import android.content.Context;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * Base of the settings screens; its static helpers read the settings the rest of the app obeys.
 */
public abstract class BaseSettingsActivity extends PreferenceActivity {

    static final String PREF_KEY_ADS_ENABLED = "prefs_key_ads_enabled";
    static final String PREF_KEY_POST_RESUME_DELAY = "prefs_key_post_resume_delay";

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
}
