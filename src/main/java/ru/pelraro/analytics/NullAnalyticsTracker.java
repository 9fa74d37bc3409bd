package ru.pelraro.analytics;

import android.content.Context;

import java.util.Map;

/**
 * Drops every event and session: logging is off.
 */
public class NullAnalyticsTracker implements AnalyticsLogger {

    @Override
    public void logEvent(String eventName, Map<String, String> params) {
    }

    @Override
    public void startSession(Context context) {
    }

    @Override
    public void endSession(Context context) {
    }
}
