/*
 * Analytics events for the message view, each constant carrying its own sendEvent. Each one tracks
 * a fixed event name with an empty parameter map, and only when the context is not AnalyticsAware.
 * The name given to the constructor is returned by getName, but it differs from the string that
 * sendEvent tracks.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;

import java.util.LinkedHashMap;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.analytics.AnalyticsTracker;

public enum AnalyticEvent {

    MESSAGE_VIEW_SCROLL("MessageViewScroll") {
        @Override
        @Analytics
        public void sendEvent(final Context context) {
            final LinkedHashMap<String, String> params = new LinkedHashMap<>();
            if (!(context instanceof AnalyticsAware)) {
                AnalyticsTracker.from(context).trackEvent("MessageViewScroll_Event", params);
            }
        }
    },
    MESSAGE_VIEW_SMART_REPLY_SHOWN("MessageView_SmartReplyShown") {
        @Override
        @Analytics
        public void sendEvent(final Context context) {
            final LinkedHashMap<String, String> params = new LinkedHashMap<>();
            if (!(context instanceof AnalyticsAware)) {
                AnalyticsTracker.from(context).trackEvent("MessageView_SmartReplyShown_View", params);
            }
        }
    };

    private final String mName;

    AnalyticEvent(final String name) {
        mName =  name;
    }

    public String getName() {
        return mName;
    }

    /**
     * Every constant must implement this; each current body uses the given context both for the
     * AnalyticsAware check and to obtain the tracker.
     */
    public abstract void sendEvent(Context context);
}
