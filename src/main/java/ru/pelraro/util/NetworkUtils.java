package ru.pelraro.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import java.util.concurrent.TimeUnit;

/**
 * Values sent with requests to tell the install apart: app version, days since install and
 * session (launch) counts.
 */
public final class NetworkUtils {

    private static final String KEY_SESSIONS_VERSION = "sessions_version_code";
    private static final String KEY_SESSIONS_BASE = "sessions_version_base";

    private NetworkUtils() {
    }

    public static int getAppVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    /**
     * Whole days since the app was first installed, 0 on the install day.
     */
    public static int getDayOfSequence(Context context) {
        PackageInfo info = getPackageInfo(context);
        if (info == null || info.firstInstallTime <= 0) {
            return 0;
        }
        long passed = Math.max(0, System.currentTimeMillis() - info.firstInstallTime);
        return (int) TimeUnit.MILLISECONDS.toDays(passed);
    }

    /**
     * All launches of the app, of any version.
     */
    public static int getTotalSessions(Context context) {
        return AppCounters.getLaunchCounter(context);
    }

    /**
     * Launches since the running version was first seen; the launch in progress counts as the
     * first one.
     */
    public static int getCurrentSession(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int total = getTotalSessions(context);
        int versionCode = getAppVersionCode(context);
        if (prefs.getInt(KEY_SESSIONS_VERSION, -1) != versionCode) {
            prefs.edit()
                    .putInt(KEY_SESSIONS_VERSION, versionCode)
                    .putInt(KEY_SESSIONS_BASE, Math.max(0, total - 1))
                    .apply();
            return 1;
        }
        return Math.max(1, total - prefs.getInt(KEY_SESSIONS_BASE, 0));
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
