// Stands in for com.google.android.gms.ads.doubleclick.PublisherAdRequest of the Google Mobile Ads SDK,
// which no registry here serves: a plain holder of the custom targeting a builder was given.
package com.google.android.gms.ads.doubleclick;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PublisherAdRequest {

    private final Map<String, List<String>> mCustomTargeting;

    private PublisherAdRequest(Map<String, List<String>> customTargeting) {
        mCustomTargeting = Collections.unmodifiableMap(customTargeting);
    }

    public static final class Builder {

        private final Map<String, List<String>> mCustomTargeting = new HashMap<>();

        public Builder addCustomTargeting(String key, String value) {
            mCustomTargeting.put(key, Collections.singletonList(value));
            return this;
        }

        public Builder addCustomTargeting(String key, List<String> values) {
            mCustomTargeting.put(key, new ArrayList<>(values));
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest(new HashMap<>(mCustomTargeting));
        }
    }
}
