package ru.pelraro.fragments.mailbox;

/**
 * Hands out one item and hosts the access events run on its behalf.
 */
public interface ItemSource<T> extends AccessEventListener {

    T getItem();

    /**
     * Supplies the current instance of something that may be recreated, e.g. a presenter owned by
     * a fragment.
     */
    interface Provider<T> {
        T provide();
    }
}
