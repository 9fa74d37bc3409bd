/*
 * Pins down two list helpers: split yields sliding windows of a given size, and partition cuts a
 * list into consecutive chunks.
 */
package ru.pelraro.utils;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class CollectionHelpersTest {

    @Test
    public void splitGivesOverlappingPairs() {
        // Windows of 2 over 1, 0, 5 are [1, 0] and [0, 5]. A one-element list has no window of 2,
        // so the result is empty.
        List<List<Long>> pairs = CollectionHelpers.split(Arrays.asList(1L, 0L, 5L), 2, ArrayList.class);
        assertEquals(Arrays.asList(Arrays.asList(1L, 0L), Arrays.asList(0L, 5L)), pairs);
        assertEquals(0, CollectionHelpers.split(Arrays.asList(1L), 2, ArrayList.class).size());
    }

    @Test
    public void partitionBySizeKeepsShortLastChunk() {
        // Five items in chunks of 2 give two full chunks and a last chunk holding only 5.
        List<List<Integer>> chunks = CollectionHelpers.partition(Arrays.asList(1, 2, 3, 4, 5), 2);
        assertEquals(Arrays.asList(Arrays.asList(1, 2), Arrays.asList(3, 4), Arrays.asList(5)), chunks);
    }
}
