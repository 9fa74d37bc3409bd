package ru.pelraro.mailbox.content.cache;

/**
 * An object that can make a detached copy of itself.
 */
public interface Copyable<T> {

    T copy();
}
