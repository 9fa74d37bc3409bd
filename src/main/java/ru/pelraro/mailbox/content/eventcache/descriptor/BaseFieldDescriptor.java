/*
 * Default descriptor that hashes and compares with the null-tolerant Objects helpers, prints with
 * toString, and copies by returning the same instance; subclasses override copy where a snapshot
 * needs new objects.
 */
package ru.pelraro.mailbox.content.eventcache.descriptor;

import java.util.Objects;

public class BaseFieldDescriptor<T> implements FieldDescriptor<T> {

    @Override
    public int hashCode(T target) {
        return Objects.hashCode(target);
    }

    @Override
    public boolean equals(T first, T second) {
        return Objects.equals(first, second);
    }

    @Override
    public String string(T target) {
        return target.toString();
    }

    @Override
    public T copy(T source) {
        return source;
    }
}
