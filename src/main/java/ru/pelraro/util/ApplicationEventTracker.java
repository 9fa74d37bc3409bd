package ru.pelraro.util;

import android.app.Application;
import android.content.Context;

import java.util.Map;

import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.AnalyticsLogger;

/**
 * Sends events to the application's {@link AnalyticsTracker}; a session start is tracked as its
 * session event, a session end sends nothing.
 */
public class ApplicationEventTracker implements AnalyticsLogger {

    private final Application mApplication;

    public ApplicationEventTracker(Application application) {
        mApplication = application;
    }

    @Override
    public void logEvent(String eventName, Map<String, String> params) {
        AnalyticsTracker.from(mApplication).logEvent(eventName, params);
    }

    @Override
    public void startSession(Context context) {
        AnalyticsTracker.from(mApplication).trackSession();
    }

    @Override
    public void endSession(Context context) {
    }
}
