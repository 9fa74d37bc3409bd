package ru.pelraro.util;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Read access to the app's launch counter, which TutorialManager raises on every launch.
 */
public final class AppCounters {

    static final String KEY_APP_LAUNCHES = "common_app_launches";

    private AppCounters() {
    }

    public static int getLaunchCounter(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_APP_LAUNCHES, 0);
    }
}
