package ru.pelraro.fragments.adapter;

/**
 * Receives the item a view acted on.
 */
public interface ItemCallback<T> {

    void onItem(T item);
}
