package ru.pelraro.mailbox.content.cache;

import android.support.annotation.Nullable;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Exact-match {@link Index} on keys of type K; {@link #select} returns the list of the one key.
 */
public class HashMapIndex<K> implements Index<K, Object> {

    private final Map<K, SortedUniqueList<Object>> mMap;

    public HashMapIndex() {
        mMap = new HashMap<>();
    }

    /**
     * Copies each value list so the copy and the original can be changed independently.
     */
    private HashMapIndex(Map<K, SortedUniqueList<Object>> original) {
        mMap = new HashMap<>();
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

    @Nullable
    @Override
    public SortedUniqueList<Object> get(K key) {
        return mMap.get(key);
    }

    @Override
    public void remove(K key, Object value) {
        SortedUniqueList<Object> list = mMap.get(key);
        if (list != null) {
            list.remove(value);
            // empty lists are dropped so keySet holds only keys that still reference a value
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

    @Override
    public Collection<SortedUniqueList<Object>> select(K query) {
        SortedUniqueList<Object> list = mMap.get(query);
        return list == null ? Collections.<SortedUniqueList<Object>>emptyList() : Collections.singletonList(list);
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
        return new HashMapIndex<>(mMap);
    }
}
