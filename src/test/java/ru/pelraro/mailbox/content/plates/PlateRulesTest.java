/*
 * Checks the rules that decide whether a plate may be shown. These are CounterRule hiding a plate
 * after an abandon event until the next day, OnePlatePerDayRule letting a single plate show per
 * day, and Condition evaluation against resolved variables. MapStorage keeps PeriodStorage values
 * in a HashMap, and Clock returns a time that the test moves forward by hand.
 */
package ru.pelraro.mailbox.content.plates;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mailapp.markdown.profile.Resolver;
import ru.pelraro.mailapp.markdown.variable.IntVariable;
import ru.pelraro.mailapp.markdown.variable.StringVariable;
import ru.pelraro.mailapp.markdown.variable.VariableValue;
import ru.pelraro.mailbox.content.Condition;
import ru.pelraro.presentation.EventsAcceptor.Event;
import ru.pelraro.utils.TimeUtils;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlateRulesTest {

    private static class MapStorage implements PeriodStorage {
        final Map<String, String> values = new HashMap<>();

        @Override
        public String getString(String key) {
            return values.get(key);
        }

        @Override
        public void putString(String key, String value) {
            values.put(key, value);
        }
    }

    private static class Clock extends TimeUtils.TimeProvider {
        /**
         * Starts at day 100, which is 8,640,000,000 ms.
         */
        long now = TimeUnit.DAYS.toMillis(100);

        @Override
        public long currentTimeMillis() {
            return now;
        }
    }

    @Test
    public void abandonedCounterHidesPlateUntilNextDayAndCountsOncePerProcess() {
        Clock clock = new Clock();
        MapStorage persistent = new MapStorage();
        // The period keeps its data in persistent, and the rule gets a separate MapStorage of its
        // own.
        CounterRule rule = new CounterRule(0, 0, Event.ABANDONED,
                new Period.DatePeriod(persistent, 0, 1, clock), clock, new MapStorage());
        rule.accept(Event.IMPRESSION);
        assertTrue(rule.canBeShown(null));
        rule.accept(Event.ABANDONED);
        rule.accept(Event.ABANDONED);
        // Two abandon events hide the plate, but the period's count is only 1.
        assertFalse(rule.canBeShown(null));
        assertTrue(rule.getPeriod().get() == 1);
        clock.now += TimeUnit.DAYS.toMillis(1);
        // One day later the plate may be shown again.
        assertTrue(rule.canBeShown(null));
    }

    @Test
    public void onlyTheSamePlateShowsAgainOnTheSameDay() {
        Clock clock = new Clock();
        MapStorage root = new MapStorage();
        // Both rules share root storage, so an impression of "a" blocks "b" for the rest of that
        // day, while "a" itself may still show.
        OnePlatePerDayRule first = new OnePlatePerDayRule("a", root, clock);
        OnePlatePerDayRule second = new OnePlatePerDayRule("b", root, clock);
        first.accept(Event.IMPRESSION);
        assertTrue(first.canBeShown(null));
        assertFalse(second.canBeShown(null));
        clock.now += TimeUnit.DAYS.toMillis(1);
        assertTrue(second.canBeShown(null));
    }

    @Test
    public void conditionFailsForUnknownPathOrUncomparableValue() {
        final Map<String, VariableValue> vars = new HashMap<>();
        vars.put("/n", new IntVariable(5));
        vars.put("/s", new StringVariable("abc"));
        Resolver resolver = new Resolver() {
            @Override
            public VariableValue resolve(String varPath) {
                // Returns null for any path not in vars.
                return vars.get(varPath);
            }
        };
        // 5 is greater than 3. "x" is not a number, so the same clause on the next line is false.
        assertTrue(new Condition("/n", Condition.Clause.GREATER, "3").isSatisfied(resolver));
        assertFalse(new Condition("/n", Condition.Clause.GREATER, "x").isSatisfied(resolver));
        // MATCHES takes a regex, so "a.c" matches "abc". GREATER on a string value is false.
        assertTrue(new Condition("/s", Condition.Clause.MATCHES, "a.c").isSatisfied(resolver));
        assertFalse(new Condition("/s", Condition.Clause.GREATER, "a").isSatisfied(resolver));
        // An unknown path resolves to null, and the condition is false rather than throwing.
        assertFalse(new Condition("/missing", Condition.Clause.EQUAL, "1").isSatisfied(resolver));
    }
}
