/*
 * Reports an item being selected or deselected, each time with a count of selected items.
 */
package ru.pelraro.fragments.adapter;

public interface ItemSelectionListener {
    void onItemSelected(int selectedItemsCount);

    void onItemDeselected(int selectedItemsCount);
}
