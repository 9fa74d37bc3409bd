/*
 * Copies into a new ArrayList, in iteration order, only the items of a collection that are
 * instances of the given class; the input collection is not changed.
 */
package ru.pelraro.mailbox.cmd.database;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Keeps only the items that are instances of the given class.
 */
public class TypeFilter<T> implements CollectionFilter<T> {

    private final Class<?> mType;

    public TypeFilter(Class<?> type) {
        mType = type;
    }

    @Override
    public Collection<T> filterCollection(Collection<T> items) {
        List<T> result = new ArrayList<>();
        for (T item : items) {
            // isInstance is false for null items, so nulls are dropped, while subclasses of the
            // type pass.
            if (mType.isInstance(item)) {
                result.add(item);
            }
        }
        return result;
    }
}
