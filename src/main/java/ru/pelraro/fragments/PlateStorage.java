/*
 * Keeps a plate's times-shown count, closed flag and app version in default shared preferences
 * under keys built from a base name. Setters change only memory, and save writes all three values
 * together.
 */
package ru.pelraro.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PlateStorage {

    private final String timesShownKey;
    private final String closedKey;
    private final String appVersionKey;
    private SharedPreferences prefs;

    private boolean closed;
    private int timesShown;
    private int appVersion;

    public PlateStorage(Context context, String prefBaseName) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        timesShownKey = prefBaseName + "_times_shown";
        closedKey = prefBaseName + "_plate_closed";
        appVersionKey = prefBaseName + "_plate_app_version";
        // Without a stored value the fixed default is used, and save writes it back unchanged
        // because nothing here modifies appVersion.
        appVersion = prefs.getInt(appVersionKey, 25916);
        timesShown = prefs.getInt(timesShownKey, 0);
        closed = prefs.getBoolean(closedKey, false);
    }

    /**
     * This is package-private and does not persist, so the caller must call save afterwards.
     */
    void setTimesShown(int timesShown) {
        this.timesShown = timesShown;
    }

    public void reopen() {
        // Reopening clears the closed flag and persists all three values in one asynchronous
        // apply.
        closed = false;
        save();
    }

    public void save() {
        prefs.edit()
                .putInt(timesShownKey, timesShown)
                .putBoolean(closedKey, closed)
                .putInt(appVersionKey, appVersion)
                .apply();
    }
}
