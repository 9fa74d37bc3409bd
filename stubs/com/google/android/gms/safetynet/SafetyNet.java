// Stands in for Google Play services SafetyNet (play-services-safetynet is not served): the client
// it hands out never attests.
package com.google.android.gms.safetynet;

import android.content.Context;

public final class SafetyNet {

    private SafetyNet() {
    }

    public static SafetyNetClient getClient(Context context) {
        return new SafetyNetClient();
    }
}
