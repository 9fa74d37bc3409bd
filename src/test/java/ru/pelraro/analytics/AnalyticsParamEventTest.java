/*
 * Checks AnalyticsParamEvent, which rounds a non-negative number up to the next multiple of a step
 * given as a string. It returns an empty string and raises its error flag when the value is
 * negative or null, or when the step is not a number.
 */
package ru.pelraro.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AnalyticsParamEventTest {

    @Test
    public void roundsUpToTheStep() {
        AnalyticsParamEvent event = new AnalyticsParamEvent("100");
        // Zero stays zero instead of being rounded up to one step.
        assertEquals("0", event.evaluate(0L));
        assertEquals("100", event.evaluate(1L));
        assertEquals("100", event.evaluate(100L));
        // 1234 / 100 rounds up to 13, and 13 × 100 gives "1300".
        assertEquals("1300", event.evaluate(1234L));
        assertFalse(event.hasError());
    }

    @Test
    public void negativeOrMissingValueIsAnError() {
        AnalyticsParamEvent event = new AnalyticsParamEvent("100");
        // A negative value yields "" rather than a rounded number.
        assertEquals("", event.evaluate(-5L));
        assertTrue(event.hasError());
        AnalyticsParamEvent missing = new AnalyticsParamEvent("100");
        assertEquals("", missing.evaluate(null));
        assertTrue(missing.hasError());
    }

    @Test
    public void stepThatIsNoNumberIsAnError() {
        // A step that does not parse as a number fails even for a valid value.
        AnalyticsParamEvent event = new AnalyticsParamEvent("time");
        assertEquals("", event.evaluate(10L));
        assertTrue(event.hasError());
    }
}
