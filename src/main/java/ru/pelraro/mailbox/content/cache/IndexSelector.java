package ru.pelraro.mailbox.content.cache;

import java.util.Collection;
import java.util.List;

/**
 * Picks entity lists out of an index, e.g. by one key or by a key range.
 */
public interface IndexSelector<K> {

    <T> Collection<? extends List<T>> select(Index<K, T> index);
}
