/*
 * Holds custom ad targeting and turns it into either a Publisher request or a plain AdMob request.
 * Both paths read the same map of keys to value lists and then the same list of single key-value
 * pairs, in that order. Instances come only from the nested builder, which defaults to an empty
 * list, an empty map and an empty test device id.
 */
package ru.pelraro.fragments.adapter;

import android.os.Bundle;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AdTargeting {

    private final List<Pair<String, String>> customPairs;

    private final Map<String, List<String>> customTargeting;

    private final String testDeviceId;

    private AdTargeting(AdTargetingBuilder builder) {
        customPairs = builder.pairs;
        customTargeting = builder.targeting;
        testDeviceId = builder.testDevice;
    }

    public static AdTargetingBuilder newBuilder() {
        return new AdTargetingBuilder();
    }

    public PublisherAdRequest buildPublisherRequest() {
        PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();

        for (Map.Entry<String, List<String>> entry : customTargeting.entrySet()) {
            builder.addCustomTargeting(entry.getKey(), entry.getValue());
        }

        for (Pair<String, String> pair : customPairs) {
            builder.addCustomTargeting(pair.first, pair.second);
        }

        return builder.build();
    }

    public AdRequest buildAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();

        Bundle extras = new Bundle();

        for (Map.Entry<String, List<String>> entry : customTargeting.entrySet()) {
            // Extras hold only strings, so each value list is joined with ", "; for example, [a,
            // b] becomes "a, b".
            extras.putString(entry.getKey(), TextUtils.join(", ", entry.getValue()));
        }


        for (Pair<String, String> pair : customPairs) {
            // A pair whose key matches a map entry replaces that joined string, since a Bundle
            // keeps one value per key.
            extras.putString(pair.first, pair.second);
        }

        // The test device id is always registered, even when it is left at the builder's default.
        builder.addTestDevice(testDeviceId)
                .addNetworkExtras(new AdMobExtras(extras));
        return builder.build();
    }

    public static final class AdTargetingBuilder {

        private List<Pair<String, String>> pairs = Collections.emptyList();

        private Map<String, List<String>> targeting = Collections.emptyMap();

        private String testDevice = "";

        private AdTargetingBuilder() {}

        /**
         * The list and map are stored by reference, so changes the caller makes before build show
         * up in the built targeting.
         */
        public AdTargetingBuilder withCustomPairs(List<Pair<String, String>> pairs) {
            this.pairs = pairs;
            return this;
        }

        public AdTargetingBuilder withCustomTargeting(Map<String, List<String>> targeting) {
            this.targeting = targeting;
            return this;
        }

        public AdTargetingBuilder withTestDeviceId(String deviceId) {
            this.testDevice = deviceId;
            return this;
        }

        public AdTargeting build() {
            return new AdTargeting(this);
        }
    }
}
