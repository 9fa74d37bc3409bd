package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The device's advertising id and whether ad tracking is allowed, as last stored in the
 * preferences; null / "0" while none is known.
 */
public final class AdvertisingInfo {

    static final String PREF_ADVERTISING_ID = "advertising_id";
    static final String PREF_LIMIT_AD_TRACKING = "limit_ad_tracking";

    private AdvertisingInfo() {
    }

    public static String getAdvertisingId(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_ADVERTISING_ID, null);
    }

    /**
     * "1" when an id is known and the user has not limited ad tracking, else "0".
     */
    public static String isAdsEnabled(Context context) {
        boolean limited = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_LIMIT_AD_TRACKING, false);
        return getAdvertisingId(context) != null && !limited ? "1" : "0";
    }
}
