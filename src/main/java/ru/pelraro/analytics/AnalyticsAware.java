package ru.pelraro.analytics;

import android.content.ContextWrapper;

/**
 * Placeholder context used when no real one is available (e.g. a detached fragment). Analytics
 * code checks for it and sends no event; it must never be used to reach resources or services.
 */
public class AnalyticsAware extends ContextWrapper {

    public AnalyticsAware() {
        super(null);
    }
}
