/*
 * Checks that a Mirror registered for String in DoubledObjectCache follows every change to that
 * type: put, a change of id, and removal.
 */
package ru.pelraro.mailbox.content.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class DoubledObjectCacheTest {

    @Test
    public void mirrorFollowsPutUpdateIdAndRemove() {
        final Map<Integer, String> mirrored = new HashMap<>();
        DoubledObjectCache cache = new DoubledObjectCache();
        cache.registerMirror(String.class, new DoubledObjectCache.Mirror<String, Integer>() {
            @Override public void put(Integer id, String object) { mirrored.put(id, object); }
            @Override public void remove(Integer id) { mirrored.remove(id); }
            @Override public void clear() { mirrored.clear(); }
        });

        cache.put(String.class, 1, "one");
        // updateId moves "one" from id 1 to id 2. The mirror then holds it under 2, and the cache
        // no longer answers for id 1.
        cache.updateId(String.class, 1, 2);
        assertEquals("one", mirrored.get(2));
        assertNull(cache.get(String.class, 1));

        cache.remove(String.class, 2);
        assertEquals(0, mirrored.size());
        // After the only object is removed, both the mirror and the cache are empty.
        assertEquals(0, cache.sizeAll());
    }
}
