package ru.pelraro.deviceinfo;

import android.content.Context;
import android.net.Uri;

/**
 * Device info for the registration host, which also takes the device's Android id.
 */
public class RegDeviceInfo extends DeviceInfo {

    private static final long serialVersionUID = 1L;

    private final String mAndroidId;

    public RegDeviceInfo(Context context) {
        super(context);
        mAndroidId = new AndroidIdProvider().getAndroidId(context);
    }

    @Override
    public void appendQueryParameters(Uri.Builder builder) {
        super.appendQueryParameters(builder);
        if (mAndroidId != null) {
            builder.appendQueryParameter("android_id", mAndroidId);
        }
    }
}
