package ru.pelraro.mailbox.content.eventcache.descriptor;

/**
 * Rules by which a cache field compares, hashes, prints and snapshots its values.
 */
public interface FieldDescriptor<T> {

    int hashCode(T target);

    boolean equals(T first, T second);

    String string(T target);

    T copy(T source);
}
