package ru.pelraro.mailbox.content.cache;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * An index of one field: each key maps to the sorted, duplicate-free list of entities with that
 * key. {@link #select} may match more than one key (e.g. a prefix in a trie index).
 */
public interface Index<K, V> {

    V put(K key, V value);

    List<V> get(K key);

    void remove(K key, V value);

    Set<K> keySet();

    Collection<? extends List<V>> values();

    Collection<? extends List<V>> select(K query);

    int size();

    void clear();

    Index<K, V> copy();
}
