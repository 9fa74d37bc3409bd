package ru.pelraro;

import java.util.Collection;

import ru.pelraro.util.log.FilteringStrategy;
import ru.pelraro.util.log.Log;

/**
 * Hands on the constraints that hide sensitive data in the log, for filtering a dump the same way.
 */
public class FilterProvider {

    private static final FilterProvider INSTANCE = new FilterProvider();

    public static FilterProvider getInstance() {
        return INSTANCE;
    }

    public Collection<FilteringStrategy.Constraint> getConstraints() {
        return Log.getConstraints();
    }
}
