// Stands in for com.google.android.gms.ads.AdRequest of the Google Mobile Ads SDK, which no registry
// here serves: a plain holder of the test devices and network extras a builder was given.
package com.google.android.gms.ads;

import com.google.android.gms.ads.mediation.admob.AdMobExtras;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AdRequest {

    /** The error code of a load that got no ad. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private final List<String> mTestDevices;
    private final AdMobExtras mNetworkExtras;

    private AdRequest(List<String> testDevices, AdMobExtras networkExtras) {
        mTestDevices = Collections.unmodifiableList(testDevices);
        mNetworkExtras = networkExtras;
    }

    public static final class Builder {

        private final List<String> mTestDevices = new ArrayList<>();
        private AdMobExtras mNetworkExtras;

        public Builder addTestDevice(String deviceId) {
            mTestDevices.add(deviceId);
            return this;
        }

        public Builder addNetworkExtras(AdMobExtras extras) {
            mNetworkExtras = extras;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(new ArrayList<>(mTestDevices), mNetworkExtras);
        }
    }
}
