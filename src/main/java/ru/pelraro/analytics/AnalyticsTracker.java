package ru.pelraro.analytics;

import android.content.Context;

import com.my.tracker.MyTracker;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.Locator;

/**
 * The application's analytics tracker: sends named events with their parameters to MyTracker.
 * One instance is registered in the {@link Locator} and reached through {@link #from(Context)}.
 */
@LogConfig(logLevel = Level.D, logTag = "AnalyticsTracker")
public class AnalyticsTracker {

    private static final Log LOG = Log.getLog(AnalyticsTracker.class);

    static final String SESSION_EVENT = "Session_Event";

    public static AnalyticsTracker from(Context context) {
        return Locator.from(context).locate(AnalyticsTracker.class);
    }

    public void logEvent(String eventName, Map<String, String> params) {
        send(eventName, params);
    }

    /**
     * Same event with the full parameter set (message ids, account and the like), which the
     * plain {@link #logEvent} leaves out.
     */
    public void logDetailedEvent(String eventName, Map<String, String> params) {
        send(eventName, params);
    }

    public void sendEvent(String eventName, Map<String, String> params) {
        logEvent(eventName, params);
    }

    public void trackEvent(String eventName, Map<String, String> params) {
        logEvent(eventName, params);
    }

    public void trackSession() {
        send(SESSION_EVENT, Collections.<String, String>emptyMap());
    }

    private void send(String eventName, Map<String, String> params) {
        // A copy, so later changes to the caller's map don't reach the event.
        Map<String, String> copy = new LinkedHashMap<>(params);
        LOG.d("event " + eventName + " " + copy);
        MyTracker.trackEvent(eventName, copy);
    }
}
