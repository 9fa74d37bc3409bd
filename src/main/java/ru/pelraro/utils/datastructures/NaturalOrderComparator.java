package ru.pelraro.utils.datastructures;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders items by their own compareTo; the order a SortedList without a comparator keeps.
 */
public class NaturalOrderComparator<T extends Comparable<? super T>> implements Comparator<T>, Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public int compare(T first, T second) {
        return first.compareTo(second);
    }
}
