/*
 * Tests the cache index types one at a time. It covers ordering in SortedUniqueList, range
 * selection on EqualsAndGreaterIndex through Between, key cleanup in HashMapIndex, removal by id
 * in BaseIndexHolder, and batched commits in OperationsBuffer. Each test builds its own objects,
 * so no state is shared between them.
 */
package ru.pelraro.mailbox.content.cache;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class CacheIndexesTest {

    @Test
    public void sortedUniqueListKeepsOrderAndDropsDuplicates() {
        SortedUniqueList<Integer> list = new SortedUniqueList<>();
        // The second 5 is dropped and the rest is kept sorted, giving [1, 3, 5]. The add(3) on the
        // next line returns false because 3 is already present.
        list.addAll(Arrays.asList(5, 1, 5, 3));
        assertFalse(list.add(3));
        assertEquals(Arrays.asList(1, 3, 5), list);
    }

    @Test
    public void betweenOnEqualsAndGreaterIndexSelectsHalfOpenRange() {
        EqualsAndGreaterIndex<Integer> index = new EqualsAndGreaterIndex<>();
        index.put(1, "a");
        index.put(2, "b");
        index.put(3, "c");
        // get(2) returns the values under every key equal to or greater than 2, in key order: "b"
        // and "c".
        assertEquals(Arrays.<Object>asList("b", "c"), index.get(2));
        Between<Integer> between = new Between<>();
        // The range includes 1 and excludes 3, so it selects keys 1 and 2. select returns one list
        // per match, here a single [a, b]. It is copied into an ArrayList so that List equality
        // applies to the comparison.
        between.setFromTo(1, 3);
        assertEquals(Collections.singletonList(Arrays.asList("a", "b")), new ArrayList<>(between.select(index)));
    }

    @Test
    public void hashMapIndexDropsEmptyKeysAndSelectsNothingForUnknownKey() {
        HashMapIndex<String> index = new HashMapIndex<>();
        index.put("k", "v");
        // Removing the only value under "k" removes the key as well. That is why get gives null
        // rather than an empty list, and size drops to 0.
        index.remove("k", "v");
        assertNull(index.get("k"));
        assertEquals(0, index.size());
        // select on an absent key gives an empty collection, not null.
        assertTrue(index.select("k").isEmpty());
    }

    @Test
    public void removeByIdDropsValuesUnderEveryKey() {
        // The holder indexes each string under FOLDER, keyed by its length. Its id comes from
        // evaluate. Trace: "a1" and "b1" go under key 2, and "a22" goes under key 3. Removing id
        // "a" leaves only "b1" under 2, and key 3 disappears.
        BaseIndexHolder<String, String> holder = new BaseIndexHolder<String, String>() {
            {
                // The FOLDER index is registered in an instance initializer, so it exists before
                // the first put.
                getIndexMap().put(CacheIndexField.FOLDER, new HashMapIndex<Long>());
            }

            @Override
            public String evaluate(String value) {
                // The id that removeById matches against is the first character, so "a1" and "a22"
                // share id "a".
                return value.substring(0, 1);
            }

            @Override
            public void put(String value) {
                // The cast is needed because the FOLDER index is keyed by Long.
                addIndexedField(CacheIndexField.FOLDER, (long) value.length(), value);
            }

            @Override
            public void update(java.util.Collection<CacheObjectHolder<String, String>> elems) {
            }

            @Override
            public void remove(String value) {
            }

            @Override
            public void removeById(java.util.Collection<String> ids) {
                removeFromIndexFieldById(CacheIndexField.FOLDER, ids);
            }

            @Override
            public IndexHolder<String, String> copy() {
                return this;
            }
        };
        holder.put("a1");
        holder.put("a22");
        holder.put("b1");
        holder.removeById(Collections.singletonList("a"));
        Index<Long, String> index = holder.getIndex(CacheIndexField.FOLDER);
        assertEquals(Collections.singletonList("b1"), index.get(2L));
        assertNull(index.get(3L));
    }

    @Test
    public void lockedBufferCommitsOnceAfterLastUnlock() {
        final List<List<String>> commits = new ArrayList<>();
        // commitOperations applies each operation of a batch, in order, to a fresh list and
        // records that list. Each entry of commits is therefore one commit.
        OperationsBuffer<List<String>> buffer = new OperationsBuffer<List<String>>() {
            @Override
            protected void commitOperations(List<Operation<List<String>>> operations) {
                List<String> applied = new ArrayList<>();
                for (Operation<List<String>> operation : operations) {
                    operation.handle(applied);
                }
                commits.add(applied);
            }
        };
        // Locks nest. With two locks taken, x and y are held back. After the first unlock one lock
        // remains, so nothing has been committed yet.
        buffer.lockNotification();
        buffer.lockNotification();
        buffer.add(op("x"));
        buffer.add(op("y"));
        buffer.unLockNotification();
        assertTrue(commits.isEmpty());
        // The last unlock commits x and y as a single batch. With no lock held, z then commits at
        // once as a batch of its own.
        buffer.unLockNotification();
        buffer.add(op("z"));
        assertEquals(Arrays.asList(Arrays.asList("x", "y"), Collections.singletonList("z")), commits);
    }

    /**
     * Builds an operation that appends its value to the target list.
     */
    private static OperationsBuffer.Operation<List<String>> op(final String value) {
        return new OperationsBuffer.Operation<List<String>>() {
            @Override
            public void handle(List<String> target) {
                target.add(value);
            }
        };
    }
}
