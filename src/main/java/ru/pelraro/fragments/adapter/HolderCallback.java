package ru.pelraro.fragments.adapter;

/**
 * Told when the row of a holder is tapped.
 */
public interface HolderCallback<H> {

    void onItemClick(H holder);
}
