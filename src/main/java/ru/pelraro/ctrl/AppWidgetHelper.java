/*
 * Stores the unread count shown by the app's home-screen widgets, then makes each of this
 * package's widget providers that has widgets placed redraw them. updateCounter writes the count
 * to the default shared preferences and then calls refreshWidget. refreshWidget can also be called
 * on its own when only a redraw is needed.
 */
package ru.pelraro.ctrl;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Keeps the home-screen widgets of the app in step: stores the unread counter they show and asks
 * every widget provider of this package to redraw.
 */
@LogConfig(logLevel = Level.D, logTag = "AppWidgetHelper")
public final class AppWidgetHelper {

    private static final Log LOG = Log.getLog(AppWidgetHelper.class);

    /**
     * Package-private, so other code in this package can read the counter under the same key.
     */
    static final String PREF_WIDGET_UNREAD_COUNTER = "widget_unread_counter";

    private AppWidgetHelper() {
    }

    public static void updateCounter(Context context, long unreadCount) {
        // apply() updates the in-memory preferences at once and writes them to disk later, so
        // widgets redrawn by the next call already read the new count.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(PREF_WIDGET_UNREAD_COUNTER, unreadCount)
                .apply();
        refreshWidget(context);
    }

    /**
     * Sends ACTION_APPWIDGET_UPDATE to each provider of this package that has widgets placed.
     */
    public static void refreshWidget(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (manager == null) {
            return;
        }
        // This lists the providers of every installed app, hence the package filter below.
        for (AppWidgetProviderInfo info : manager.getInstalledProviders()) {
            ComponentName provider = info.provider;
            if (provider == null || !context.getPackageName().equals(provider.getPackageName())) {
                continue;
            }
            int[] ids = manager.getAppWidgetIds(provider);
            if (ids == null || ids.length == 0) {
                continue;
            }
            LOG.d("refresh widgets of " + provider.getClassName());
            Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.setComponent(provider);
            // The explicit component, together with the placed ids, tells that provider which
            // widgets to update.
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            context.sendBroadcast(intent);
        }
    }
}
