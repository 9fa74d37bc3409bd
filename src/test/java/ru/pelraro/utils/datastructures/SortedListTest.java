/*
 * Checks that SortedList keeps items in natural order or in a given comparator's order, and what
 * its binarySearch returns.
 */
package ru.pelraro.utils.datastructures;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;

public class SortedListTest {

    @Test
    public void keepsNaturalOrderAndFindsItems() {
        SortedList<Integer> list = new SortedList<>();
        list.add(5);
        list.add(1);
        // insert returns the index taken: 3 goes between 1 and 5, at index 1.
        assertEquals(1, list.insert(3));
        assertEquals(Arrays.asList(1, 3, 5), list);
        assertEquals(2, list.binarySearch(5));
        assertEquals(2, Collections.binarySearch(list, 5, new NaturalOrderComparator<Integer>()));
        // A missing value gives minus the insertion point minus one: 4 would go at index 2, so the
        // result is -3.
        assertEquals(-3, list.binarySearch(4));
    }

    @Test
    public void usesGivenComparator() {
        SortedList<String> list = new SortedList<>(Collections.<String>reverseOrder());
        list.add("a");
        list.add("c");
        list.add("b");
        assertEquals(Arrays.asList("c", "b", "a"), list);
    }
}
