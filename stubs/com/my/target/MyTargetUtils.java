// Stands in for com.my.target.MyTargetUtils of the myTarget ad SDK, which no registry serves:
// collectInfo() gives the device fingerprint the SDK would gather; here only the platform basics.
package com.my.target;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

public final class MyTargetUtils {

    private MyTargetUtils() {
    }

    public static Map<String, String> collectInfo(Context context) {
        Map<String, String> info = new HashMap<>();
        info.put("os", "Android");
        info.put("osver", Build.VERSION.RELEASE);
        info.put("manufacture", Build.MANUFACTURER);
        info.put("device", Build.MODEL);
        info.put("app", context.getPackageName());
        return info;
    }
}
