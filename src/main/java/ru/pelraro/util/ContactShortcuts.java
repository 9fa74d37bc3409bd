/*
 * On API 25 and up, init() reads the current account login from the default shared preferences.
 * When no login is stored, it removes every dynamic launcher shortcut, and it logs this only if
 * there were shortcuts to remove. Nothing in this class adds shortcuts.
 */
package ru.pelraro.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ShortcutManager;
import android.os.Build;
import android.preference.PreferenceManager;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Launcher shortcuts to contacts (API 25+). They belong to the signed-in account, so with no
 * current account the ones left from an earlier session are removed.
 */
@LogConfig(logLevel = Level.D, logTag = "ContactShortcuts")
public class ContactShortcuts {

    private static final Log LOG = Log.getLog(ContactShortcuts.class);

    private final Context mContext;

    public ContactShortcuts(Context context) {
        // Keeps the application context, so this object holds no reference to the caller's
        // activity.
        mContext = context.getApplicationContext();
    }

    public void init() {
        // ShortcutManager exists only from API 25 (N_MR1); on older systems there is nothing to
        // remove.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            return;
        }
        // Uses the same key that AnalyticsUserTracker reads for the current account; null means no
        // account is stored.
        if (PreferenceManager.getDefaultSharedPreferences(mContext).getString("cur_account_login", null) == null) {
            removeAll();
        }
    }

    @TargetApi(Build.VERSION_CODES.N_MR1)
    private void removeAll() {
        ShortcutManager manager = mContext.getSystemService(ShortcutManager.class);
        // Checking for existing shortcuts first limits the log line and the removal call to cases
        // where shortcuts exist.
        if (manager != null && !manager.getDynamicShortcuts().isEmpty()) {
            LOG.d("no current account, removing contact shortcuts");
            manager.removeAllDynamicShortcuts();
        }
    }
}
