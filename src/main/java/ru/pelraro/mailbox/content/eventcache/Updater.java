package ru.pelraro.mailbox.content.eventcache;

/**
 * Hands a cached field value to the listener method it belongs to.
 */
public interface Updater<T, L> {

    void update(L listener, T value);
}
