package ru.pelraro.mailbox.content.cache;

import java.util.Collection;

/**
 * The set of {@link Index}es a cache of T keeps, one per {@link IndexField}; ID is the cache id of
 * an entity. {@link #copy()} gives an independent structure that can be changed and then swapped
 * in.
 */
public interface IndexHolder<ID, T> extends Copyable<IndexHolder<ID, T>> {

    /**
     * False while no field is indexed; queries then select nothing.
     */
    boolean hasIndex();

    /**
     * The index of the field, or null if the field is not indexed.
     */
    <K> Index<K, T> getIndex(IndexField<?, ?> field);

    /**
     * The cache id of the entity.
     */
    ID evaluate(T value);

    void put(T value);

    /**
     * Re-indexes entities whose field values may have changed.
     */
    void update(Collection<CacheObjectHolder<ID, T>> elems);

    void remove(T value);

    void removeById(Collection<ID> ids);
}
