package ru.pelraro.analytics;

/**
 * Name under which several screens create the {@link AnalyticsAware} placeholder.
 */
public class StubContext extends AnalyticsAware {
}
