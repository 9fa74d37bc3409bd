package ru.pelraro.mailbox;

import android.support.annotation.NonNull;

/**
 * Told when the user selects or unselects mail items in a list.
 */
public interface OnMailItemSelectedListener {

    /**
     * @param selectedCount            the selected items before the change
     * @param totalCount               the selected items after the change
     * @param reason                   what made the selection change
     * @param mergeChoiceWithSelection whether the menu is to be rebuilt for the new selection
     */
    void onSelectionChanged(int selectedCount, int totalCount, @NonNull SelectionChangedReason reason, boolean mergeChoiceWithSelection);

    void onSelectionModeChanged(boolean selectionMode);

    /**
     * Told when "select all" is asked for or dropped; nothing to do for most listeners.
     */
    default void onSelectAllRequested(boolean selectAllRequested) {
    }

    enum SelectionChangedReason {
        UNKNOWN,
        ITEM_CLICK,
        LONG_ITEM_CLICK,
        AVATAR_CLICK,
        SELECT_UNSELECT_ALL
    }
}
