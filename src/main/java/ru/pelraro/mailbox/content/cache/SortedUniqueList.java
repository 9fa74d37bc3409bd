package ru.pelraro.mailbox.content.cache;

import java.util.Collection;

import ru.pelraro.utils.datastructures.SortedList;

/**
 * A sorted list without duplicates: adding an item that compares equal to one already present
 * leaves the list unchanged.
 */
public class SortedUniqueList<T> extends SortedList<T> {

    private static final long serialVersionUID = 1L;

    public SortedUniqueList() {
        super();
    }

    public SortedUniqueList(Collection<? extends T> items) {
        super();
        addAll(items);
    }

    @Override
    public boolean add(T item) {
        if (binarySearch(item) >= 0) {
            return false;
        }
        insert(item);
        return true;
    }

    @Override
    public boolean addAll(Collection<? extends T> items) {
        boolean changed = false;
        for (T item : items) {
            changed |= add(item);
        }
        return changed;
    }
}
