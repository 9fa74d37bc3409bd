/*
 * Reads the device's Android id from the platform's secure settings through the given context's
 * content resolver.
 */
package ru.pelraro.deviceinfo;

import android.content.Context;
import android.provider.Settings;

public class AndroidIdProvider {

    public String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
