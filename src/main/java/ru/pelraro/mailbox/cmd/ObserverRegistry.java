package ru.pelraro.mailbox.cmd;

/**
 * Keeps listeners of type T: add one, remove one, or drop them all.
 */
public interface ObserverRegistry<T> {

    void addListener(T listener);

    void removeListener(T listener);

    void clear();
}
