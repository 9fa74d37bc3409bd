package ru.pelraro.utils.datastructures;

import java.util.HashMap;
import java.util.Map;

/**
 * Remembers the last hash seen for each key.
 */
public class HashStorage<K> {

    private final Map<K, Integer> mHashes = new HashMap<>();

    /**
     * Stores the hash and returns true when the key had no hash or another one; returns false
     * when it is the same.
     */
    public boolean putIfHasNotEqualHash(K key, int hash) {
        Integer previous = mHashes.put(key, hash);
        return previous == null || previous != hash;
    }
}
