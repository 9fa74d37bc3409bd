package ru.pelraro.analytics;

/**
 * Turns a value into the string sent as an analytics event parameter.
 */
public interface AnalyticsEvaluator<T> {

    String evaluate(T value);
}
