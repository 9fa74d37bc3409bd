package ru.pelraro.mailbox.content.cache;

/**
 * A field of cached entities T that a cache keeps an index of, keyed by values of type K.
 */
public interface IndexField<K, T> {

    /**
     * Column-like name of the field, for logs and debugging.
     */
    String getFieldName();
}
