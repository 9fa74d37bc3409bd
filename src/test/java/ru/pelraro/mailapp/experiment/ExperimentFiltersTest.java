/*
 * Checks the two composite filters: the chained filter is expected to accept when any of its name
 * filters matches, and the all-of filter only when every part accepts.
 */
package ru.pelraro.mailapp.experiment;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ExperimentFiltersTest {

    private static final ExperimentFilter ACCEPT = new AlwaysAcceptFilter();
    /**
     * Refuses everything, so one refusing part is enough to make the all-of filter refuse.
     */
    private static final ExperimentFilter DENY = new ExperimentFilter() {
        @Override
        public boolean accept() {
            return false;
        }
    };

    @Test
    public void chainedConditionsAcceptWhenAnyMatches() {
        assertTrue(new ChainedFilter(new NameFilter("other"), new NameFilter("example_co")).accept());
        assertFalse(new ChainedFilter(new NameFilter("other"), new NameFilter("another")).accept());
    }

    @Test
    public void allOfNeedsEveryFilter() {
        assertTrue(new AllOfFilter(ACCEPT, ACCEPT).accept());
        assertFalse(new AllOfFilter(ACCEPT, DENY).accept());
    }
}
