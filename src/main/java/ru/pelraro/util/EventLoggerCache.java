package ru.pelraro.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.analytics.AnalyticsLogger;

/**
 * Keeps events and sessions in order while it is not yet known whether they are to be logged;
 * {@link #replayTo} hands them to the real tracker.
 */
public class EventLoggerCache implements AnalyticsLogger {

    private final List<Call> mCalls = new ArrayList<>();

    @Override
    public synchronized void logEvent(final String eventName, Map<String, String> params) {
        final Map<String, String> copy = new LinkedHashMap<>(params);
        mCalls.add(new Call() {
            @Override
            public void apply(AnalyticsLogger tracker) {
                tracker.logEvent(eventName, copy);
            }
        });
    }

    @Override
    public synchronized void startSession(final Context context) {
        mCalls.add(new Call() {
            @Override
            public void apply(AnalyticsLogger tracker) {
                tracker.startSession(context);
            }
        });
    }

    @Override
    public synchronized void endSession(final Context context) {
        mCalls.add(new Call() {
            @Override
            public void apply(AnalyticsLogger tracker) {
                tracker.endSession(context);
            }
        });
    }

    /**
     * Passes the kept calls to the tracker in the order they came and forgets them.
     */
    public synchronized void replayTo(AnalyticsLogger tracker) {
        for (Call call : mCalls) {
            call.apply(tracker);
        }
        mCalls.clear();
    }

    public synchronized void clear() {
        mCalls.clear();
    }

    private interface Call {
        void apply(AnalyticsLogger tracker);
    }
}
