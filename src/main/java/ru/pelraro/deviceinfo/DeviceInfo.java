/*
 * Reads the app version resource, the OS release, the default locale's language and country and
 * the default time zone's id once, in the constructor, so later locale or zone changes don't alter
 * an instance. The getters return those captured values, while the device name and the OS name are
 * worked out on every call. appendQueryParameters writes all of them onto a URI builder as query
 * parameters.
 */
package ru.pelraro.deviceinfo;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.my.mail.R;

import java.io.Serializable;
import java.util.Locale;
import java.util.TimeZone;

/**
 * What the server is told about the device and the app; taken once, when created.
 */
public class DeviceInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String mAppVersion;
    private final String mOsVersion;
    private final String mLanguage;
    private final String mCountry;
    private final String mTimezone;

    public DeviceInfo(Context context) {
        Locale locale = Locale.getDefault();
        mAppVersion = context.getString(R.string.app_version);
        mOsVersion = Build.VERSION.RELEASE;
        mLanguage = locale.getLanguage();
        mCountry = locale.getCountry();
        mTimezone = TimeZone.getDefault().getID();
    }

    /**
     * Joins the platform build constants for manufacturer and model with one space; it is static
     * because it reads none of the captured state.
     */
    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public String getOs() {
        return "android";
    }

    public String getOsVersion() {
        return mOsVersion;
    }

    public String getAppVersion() {
        return mAppVersion;
    }

    public String getLanguage() {
        return mLanguage;
    }

    public String getCountry() {
        return mCountry;
    }

    public String getTimezone() {
        return mTimezone;
    }

    public void appendQueryParameters(Uri.Builder builder) {
        // The lang value joins language and country with an underscore, so "en" and "US" give
        // "en_US"; an empty country leaves a trailing underscore.
        builder.appendQueryParameter("os", getOs())
                .appendQueryParameter("os_version", mOsVersion)
                .appendQueryParameter("ver", mAppVersion)
                .appendQueryParameter("lang", mLanguage + "_" + mCountry)
                .appendQueryParameter("timezone", mTimezone)
                .appendQueryParameter("device", getDeviceName());
    }
}
