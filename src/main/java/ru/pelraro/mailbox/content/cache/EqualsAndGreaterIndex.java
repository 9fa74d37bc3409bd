package ru.pelraro.mailbox.content.cache;

import java.util.Collection;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;

/**
 * Ordered {@link Index} whose lookups take a key as a lower bound: {@link #get} and
 * {@link #select} return what is filed under that key or any greater key. Put and remove work on
 * the exact key. With it, {@link Between} gives the entries from one key up to another.
 */
public class EqualsAndGreaterIndex<K extends Comparable<K>> implements Index<K, Object> {

    private final NavigableMap<K, SortedUniqueList<Object>> mMap;

    public EqualsAndGreaterIndex() {
        mMap = new TreeMap<>();
    }

    private EqualsAndGreaterIndex(Map<K, SortedUniqueList<Object>> original) {
        mMap = new TreeMap<>();
        for (Map.Entry<K, SortedUniqueList<Object>> entry : original.entrySet()) {
            mMap.put(entry.getKey(), new SortedUniqueList<>(entry.getValue()));
        }
    }

    @Override
    public Object put(K key, Object value) {
        SortedUniqueList<Object> list = mMap.get(key);
        if (list == null) {
            list = new SortedUniqueList<>();
            mMap.put(key, list);
        }
        list.add(value);
        return value;
    }

    /**
     * A new list of all values under keys equal to or greater than the key; empty, never null.
     */
    @Override
    public SortedUniqueList<Object> get(K key) {
        SortedUniqueList<Object> result = new SortedUniqueList<>();
        for (SortedUniqueList<Object> list : mMap.tailMap(key, true).values()) {
            result.addAll(list);
        }
        return result;
    }

    @Override
    public void remove(K key, Object value) {
        SortedUniqueList<Object> list = mMap.get(key);
        if (list != null) {
            list.remove(value);
            if (list.isEmpty()) {
                mMap.remove(key);
            }
        }
    }

    @Override
    public Set<K> keySet() {
        return mMap.keySet();
    }

    @Override
    public Collection<SortedUniqueList<Object>> values() {
        return mMap.values();
    }

    /**
     * The lists of the key and of every greater key, in key order; a view backed by the index.
     */
    @Override
    public Collection<SortedUniqueList<Object>> select(K query) {
        return mMap.tailMap(query, true).values();
    }

    @Override
    public int size() {
        return mMap.size();
    }

    @Override
    public void clear() {
        mMap.clear();
    }

    @Override
    public Index<K, Object> copy() {
        return new EqualsAndGreaterIndex<>(mMap);
    }
}
