/*
 * Chains collection filters so that each one receives the collection returned by the one before
 * it.
 */
package ru.pelraro.mailbox.cmd.database;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class CompositeFilter<T> implements CollectionFilter<T> {

    private final List<CollectionFilter<T>> filters = new ArrayList<>();

    public static <T> CompositeFilter<T> create() {
        return new CompositeFilter<T>();
    }

    /**
     * Filters keep their varargs order, and filters added later with addFilter run after them.
     */
    public static <T> CompositeFilter<T> of(CollectionFilter<T> ... filters) {
        final CompositeFilter<T> compositeFilter = new CompositeFilter<T>();
        compositeFilter.filters.addAll(Arrays.asList(filters));
        return compositeFilter;
    }

    public void addFilter(CollectionFilter<T> filter) {
        filters.add(filter);
    }

    @Override
    public Collection<T> filterCollection(Collection<T> items) {
        // With no filters, the input collection itself is returned unchanged.
        Collection<T> working = items;
        for (CollectionFilter<T> filter : filters) {
            working = filter.filterCollection(working);
        }
        return working;
    }

}
