package ru.pelraro.mailbox.content.cache;

/**
 * A cache whose index structure can be replaced as a whole, e.g. by one built on a copy.
 */
public interface IndexUpdatableCache<ID, T> {

    void updateIndexes(IndexHolder<ID, T> structure);
}
