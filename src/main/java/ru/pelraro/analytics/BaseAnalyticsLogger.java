package ru.pelraro.analytics;

/**
 * An event logger that can be registered with, and unregistered from, its listener.
 */
public abstract class BaseAnalyticsLogger implements AnalyticsLogger {
}
