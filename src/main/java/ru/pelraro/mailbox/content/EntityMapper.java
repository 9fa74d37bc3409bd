package ru.pelraro.mailbox.content;

/**
 * Copies the mergeable fields of one entity onto another of the same type.
 */
public interface EntityMapper<T> {
    void mapFrom(T source, T target);
}
