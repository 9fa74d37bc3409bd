package ru.pelraro.utils.datastructures;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * A list that keeps its items sorted: add inserts at the item's place, after equal items. Without
 * a comparator the items' natural order is used.
 */
public class SortedList<T> extends ArrayList<T> {

    private static final long serialVersionUID = 1L;

    private final Comparator<? super T> mComparator;

    @SuppressWarnings({"unchecked", "rawtypes"})
    public SortedList() {
        this(new NaturalOrderComparator());
    }

    public SortedList(Comparator<? super T> comparator) {
        mComparator = comparator;
    }

    @Override
    public boolean add(T item) {
        insert(item);
        return true;
    }

    /**
     * Inserts the item at its sorted place and returns that index.
     */
    public int insert(T item) {
        int index = binarySearch(item);
        if (index < 0) {
            index = ~index;
        } else {
            // after the equal items already present
            while (index < size() && mComparator.compare(get(index), item) == 0) {
                index++;
            }
        }
        super.add(index, item);
        return index;
    }

    /**
     * Index of an equal item, or -(insertion point) - 1 when there is none.
     */
    public int binarySearch(T item) {
        return Collections.binarySearch(this, item, mComparator);
    }
}
