/*
 * Compares the app's version code with the one stored at the last check. On a mismatch, it stores
 * the current code and reports the configuration as expired. As a result, only the first call
 * after an install or update returns true.
 */
package ru.pelraro.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;

/**
 * Counts the stored configuration as expired once after each app update: a new build may read
 * settings the stored copy lacks.
 */
public class DefaultExpirationPolicy implements ExpirationPolicy {

    private static final String PREFS_KEY_CONFIG_VERSION_CODE = "prefs_key_configuration_version_code";

    @Override
    public boolean isExpired(Context context) {
        long current = getVersionCode(context);
        // Defaults to -1, so a first run always counts as a change. For example, if stored is 41
        // and current is 42, it writes 42 and returns true, and the next call returns false.
        long stored = PreferenceManager.getDefaultSharedPreferences(context).getLong(PREFS_KEY_CONFIG_VERSION_CODE, -1);
        if (stored == current) {
            return false;
        }
        // apply() saves in the background, but the in-memory preferences hold the new value at
        // once, so a second call in the same process already returns false.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(PREFS_KEY_CONFIG_VERSION_CODE, current).apply();
        return true;
    }

    private static long getVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // From API 28, the long version code is read; older systems only have the int
            // versionCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return info.getLongVersionCode();
            }
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // 0 when the package cannot be found; this still differs from the -1 default, so a
            // first run is reported expired.
            return 0;
        }
    }
}
