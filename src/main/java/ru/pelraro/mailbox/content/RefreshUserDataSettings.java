package ru.pelraro.mailbox.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Date;

/**
 * Keeps when the profile data of the accounts was last refreshed from the server. Before the
 * first refresh the date is the epoch, so a refresh is due at once.
 */
public class RefreshUserDataSettings {

    private static final String PREF_KEY_REFRESH_DATE = "user_data_refresh_date";

    private final SharedPreferences mPreferences;

    private RefreshUserDataSettings(Context context) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static RefreshUserDataSettings from(Context context) {
        return new RefreshUserDataSettings(context);
    }

    public Date getUserRefreshDate() {
        return new Date(mPreferences.getLong(PREF_KEY_REFRESH_DATE, 0L));
    }

    public void setRefreshDate(Date date) {
        mPreferences.edit().putLong(PREF_KEY_REFRESH_DATE, date.getTime()).apply();
    }
}
