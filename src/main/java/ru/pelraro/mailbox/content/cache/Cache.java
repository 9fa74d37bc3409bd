package ru.pelraro.mailbox.content.cache;

/**
 * In-memory store of entities T by id. It is a {@link DoubledObjectCache.Mirror}, so the DAO object
 * cache can keep it filled, and its change notifications can be held back during a batch.
 */
public interface Cache<T, ID> extends DoubledObjectCache.Mirror<T, ID>, NotificationLockable {

    @Override
    void put(ID id, T t);

    T get(ID id);

    /**
     * Applies the new state of an entity that is already cached.
     */
    void update(T t);

    @Override
    void remove(ID id);

    @Override
    void clear();

    int size();
}
