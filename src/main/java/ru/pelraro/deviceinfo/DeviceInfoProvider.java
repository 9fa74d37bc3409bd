package ru.pelraro.deviceinfo;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.UUID;

/**
 * The device's ids and info for server requests.
 */
public class DeviceInfoProvider {

    private static final String PREF_UDID = "device_info_udid";

    private final Context mContext;

    private DeviceInfoProvider(Context context) {
        mContext = context.getApplicationContext();
    }

    public static DeviceInfoProvider get(Context context) {
        return new DeviceInfoProvider(context);
    }

    public String getDeviceId() {
        return new AndroidIdProvider().getAndroidId(mContext);
    }

    /**
     * A random id made on first use and kept in preferences, so it lives as long as the install.
     */
    public String getUdid() {
        // The preferences are one object for the whole process, so they guard the id whichever
        // instance asks.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        synchronized (preferences) {
            String udid = preferences.getString(PREF_UDID, null);
            if (udid == null) {
                udid = UUID.randomUUID().toString();
                preferences.edit().putString(PREF_UDID, udid).apply();
            }
            return udid;
        }
    }

    public DeviceInfo getDeviceInfo() {
        return new DeviceInfo(mContext);
    }
}
