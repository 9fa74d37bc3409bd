// Stand-in for com.my.tracker.MyTracker, the maker's own analytics SDK (not served by any
// registry): only the member the app calls; events are accepted and dropped.
package com.my.tracker;

import java.util.Map;

public final class MyTracker {

    private MyTracker() {
    }

    public static void trackEvent(String name, Map<String, String> params) {
        // no analytics backend here
    }
}
