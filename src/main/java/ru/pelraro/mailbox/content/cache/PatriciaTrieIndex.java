/*
 * Indexes each value under every whitespace-separated word of its normalized, lowercased key. Each
 * word holds a sorted, duplicate-free list in a PATRICIA trie, so select returns the lists of all
 * words beginning with a query. Removal splits the key the same way and drops words whose list
 * becomes empty, and copy clones every list into a new trie.
 */
package ru.pelraro.mailbox.content.cache;

import android.support.annotation.Nullable;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.collections4.trie.PatriciaTrie;

import ru.pelraro.mailbox.cmd.database.SearchLocalCommand;

/**
 * Implementation of {@link Index} with prefix tree.
 * Allows to strings based index search using {@link #select(String)},
 * which utilize {@link PatriciaTrie#prefixMap(Object)}.
 *
 * @param <V> index reference type
 */
public class PatriciaTrieIndex<V extends Comparable<V>> implements Index<String, V> {
    private static Pattern sSpacePattern = Pattern.compile("\\s+");
    private PatriciaTrie<SortedUniqueList<V>> mTrie;

    public PatriciaTrieIndex() {
        mTrie = new PatriciaTrie<>();
    }

    private PatriciaTrieIndex(PatriciaTrie<SortedUniqueList<V>> original) {
        // Each list is copied, so later changes to the copy's lists leave the original's
        // untouched.
        mTrie = new PatriciaTrie<>();
        for (Map.Entry<String, SortedUniqueList<V>> entry : original.entrySet()) {
            mTrie.put(entry.getKey(), new SortedUniqueList<>(entry.getValue()));
        }
    }

    @Override
    public V put(String key, V value) {
        // An empty key stores nothing and returns null. If normalization leaves "ivan petrov", the
        // value is added under both "ivan" and "petrov".
        if (!key.isEmpty()) {
            String normalizeQuery = SearchLocalCommand.normalizeQuery(key);
            for (String keyPart : sSpacePattern.split(normalizeQuery.toLowerCase())) {
                SortedUniqueList<V> list = get(keyPart);
                if (list == null) {
                    list = new SortedUniqueList<>();
                    mTrie.put(keyPart, list);
                }
                list.add(value);
            }
            return value;
        }
        return null;
    }

    @Nullable
    @Override
    public SortedUniqueList<V> get(String key) {
        return mTrie.get(key);
    }

    @Override
    public void remove(String key, V value) {
        // Must get the same key used in put so that the same words are derived.
        String normalizeQuery = SearchLocalCommand.normalizeQuery(key);
        for (String keyPart : sSpacePattern.split(normalizeQuery.toLowerCase())) {
            SortedUniqueList<V> list = get(keyPart);
            if (list != null) {
                list.remove(value);
                if (list.isEmpty()) {
                    mTrie.remove(keyPart);
                }
            }
        }
    }

    @Override
    public Set<String> keySet() {
        return mTrie.keySet();
    }

    @Override
    public Collection<SortedUniqueList<V>> values() {
        return mTrie.values();
    }

    @Override
    public Collection<SortedUniqueList<V>> select(String query) {
        // The query is not normalized or lowercased here. For example, "iv" returns the lists for
        // both "ivan" and "ivanov", so one value can appear in several returned lists.
        return mTrie.prefixMap(query).values();
    }

    @Override
    public int size() {
        return mTrie.size();
    }

    @Override
    public void clear() {
        mTrie.clear();
    }

    @Override
    public Index<String, V> copy() {
        return new PatriciaTrieIndex<>(mTrie);
    }
}
