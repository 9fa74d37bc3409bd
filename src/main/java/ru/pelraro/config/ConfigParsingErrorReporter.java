/*
 * Reports a configuration parsing failure as an analytics event that carries the three supplied
 * strings, except when the stored context is itself AnalyticsAware.
 */
package ru.pelraro.config;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.mailapp.LoginCallback;

public class ConfigParsingErrorReporter implements LoginCallback {


    private Context context;

    public ConfigParsingErrorReporter(Context context){
        this.context = context;
    }

    @Override
    @Analytics
    public void onResult(String errorJson, String brokenField, String defaultsApplied) {
        // String.valueOf turns nulls into the text null, so the map always has three entries, kept
        // in insertion order.
        Context context = getContext();
        Map<String, String> details = new LinkedHashMap<>();
        details.put("field_full_name", String.valueOf(errorJson));
        details.put("reason", String.valueOf(brokenField));
        details.put("action_taken", String.valueOf(defaultsApplied));
        // The event is sent only when the context is not AnalyticsAware; otherwise this method
        // does nothing.
        boolean isAnalyticsAware = context instanceof AnalyticsAware;
        if (!isAnalyticsAware) {
            AnalyticsTracker.from(context).trackEvent("ConfigParsingError_Event", details);
        }
    }

    public Context getContext() {
        return context;
    }
}
