/*
 * Counts how often a plate has been shown and decides whether it may be shown again. The
 * constructor reads the count and closed flag from default shared preferences. recordShow
 * increments the count, stamps the time and plate id, and mirrors the count into a PlateStorage
 * that subclasses supply through createStorage. LegacyShowCounter is eligible while the app
 * version meets the minimum and the count stays below the limit.
 */
package ru.pelraro.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ru.pelraro.util.NetworkUtils;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "ShowCounter")
public abstract class ShowCounter {

    public static final Log LOG = Log.getLog(ShowCounter.class);

    private final int timesLimit;
    private final boolean launchCriteriaOk;
    private final SharedPreferences prefs;
    private final String lastModifiedKey;
    private final String plateIdKey;
    private final String lastVisiblePlateId;
    private int timesShown;
    private boolean shownReported;
    private boolean closed;
    private PlateStorage storage;

    public ShowCounter(Context context, String prefsName, String plateId, int minAppVersion, int timesLimit,
            String plateIdKey) {
        int appVersionCode = NetworkUtils.getAppVersionCode(context);
        // A negative minimum always fails; a minimum of 0 passes for any version code of 0 or
        // more.
        this.launchCriteriaOk = minAppVersion >= 0 && appVersionCode >= minAppVersion;
        this.timesLimit = timesLimit;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // These suffixes match PlateStorage's, so both objects read and write the same times-shown
        // and closed entries for one prefix.
        String timesShownKey = prefsName + "_times_shown";
        lastModifiedKey = prefsName + "_last_modified";
        String closedKey = prefsName + "_plate_closed";
        this.plateIdKey = plateIdKey;

        timesShown = prefs.getInt(timesShownKey, 0);
        closed = prefs.getBoolean(closedKey, false);
        lastVisiblePlateId = plateId;
        // This is called from the constructor before subclass fields are set, so an override must
        // not rely on its own fields.
        storage = createStorage(context, prefsName);
    }

    public void recordShow() {
        timesShown++;
        shownReported = true;
        saveLastModified();
        saveLastVisiblePlate();
        // The new count is copied into the storage and saved, keeping the shared times-shown entry
        // in step with this counter.
        storage.setTimesShown(timesShown);
        storage.save();
    }

    private void saveLastVisiblePlate() {
        prefs.edit().putString(plateIdKey, lastVisiblePlateId).apply();
    }

    private void saveLastModified() {
        prefs.edit().putLong(lastModifiedKey, System.currentTimeMillis()).apply();
    }

    protected abstract PlateStorage createStorage(Context context, String prefsName);

    public boolean isShownReported() {
        return shownReported;
    }

    public abstract boolean isEligible();

    @Override
    public String toString() {
        return "ShowCounter{" +
                "mShowTimesLimit=" + timesLimit +
                ", mLaunchCriteriaIsOk=" + launchCriteriaOk +
                ", mTimesShown=" + timesShown +
                ", mShownReported=" + shownReported +
                ", mClosed=" + closed +
                '}';
    }

    public static class LegacyShowCounter extends ShowCounter {
        public LegacyShowCounter(Context context, String prefsName, String plateId, int minAppVersion, int timesLimit) {
            // Every legacy counter uses this one key, so the latest show of any of them overwrites
            // the stored plate id.
            super(context, prefsName, plateId, minAppVersion, timesLimit,
                    "legacy_counter_last_visible_plate_id");
        }

        @Override
        public boolean isEligible() {
            // With a limit of 5, four shows are still eligible and the fifth recordShow ends
            // eligibility; the closed flag is not consulted.
            return super.launchCriteriaOk && super.timesShown < super.timesLimit;
        }

        @Override
        protected PlateStorage createStorage(Context context, String prefsName) {
            return new ResettablePlateStorage(context, prefsName);
        }
    }
}
