package ru.pelraro.analytics;

import android.content.Context;

import java.util.Map;

/**
 * A target of analytics events and sessions; the event logger swaps one for another as the build's
 * beta state becomes known.
 */
public interface AnalyticsLogger {

    void logEvent(String eventName, Map<String, String> params);

    void startSession(Context context);

    void endSession(Context context);
}
