package ru.pelraro.fragments.adapter;

/**
 * Tells how many items a list shows.
 */
public interface ItemCountSource {

    int getItemCount();
}
