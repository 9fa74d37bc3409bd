package ru.pelraro.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Per-account flags handed out with the account list for analytics of the signed-in user.
 */
public class AnalyticsUserTracker {

    /** The account is the one currently open in the app. */
    public static final int FLAG_CURRENT_ACCOUNT = 1;

    private static final String PREF_KEY_CURRENT_ACCOUNT = "cur_account_login";

    private final SharedPreferences mPreferences;

    private AnalyticsUserTracker(SharedPreferences preferences) {
        mPreferences = preferences;
    }

    public static AnalyticsUserTracker from(Context context) {
        return new AnalyticsUserTracker(PreferenceManager.getDefaultSharedPreferences(context));
    }

    public int getFlags(String login) {
        int flags = 0;
        if (login != null && login.equals(mPreferences.getString(PREF_KEY_CURRENT_ACCOUNT, null))) {
            flags |= FLAG_CURRENT_ACCOUNT;
        }
        return flags;
    }
}
