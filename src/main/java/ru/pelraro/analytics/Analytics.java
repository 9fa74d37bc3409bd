package ru.pelraro.analytics;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method whose body builds an analytics event: it fills the parameters (through
 * evaluators where needed) and sends them to the {@link AnalyticsTracker} unless the context is an
 * {@link AnalyticsAware} placeholder.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface Analytics {
}
