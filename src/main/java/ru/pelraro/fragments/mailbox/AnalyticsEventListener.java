package ru.pelraro.fragments.mailbox;

import java.io.Serializable;
import java.util.Map;

/**
 * Receives the reading analytics events of the mail view; the host decides whether an event for
 * the same message was already sent.
 */
public interface AnalyticsEventListener extends Serializable {

    void onAnalyticsEvent(AnalyticEvent event, Map<String, String> data);

    void resetAnalyticsEventState(AnalyticEvent event, Map<String, String> data);

    Map<String, String> getHandledAnalyticsEvents();
}
