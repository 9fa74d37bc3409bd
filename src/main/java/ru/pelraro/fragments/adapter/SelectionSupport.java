package ru.pelraro.fragments.adapter;

import ru.pelraro.mailbox.ItemObserver;

/**
 * Selection mode of the mail rows of a combined list.
 */
public interface SelectionSupport {

    /**
     * A list of mail rows that follows selection mode and counts its selected rows.
     */
    interface SelectionCallbacks extends ItemObserver {
        int getSelectedCount();
    }
}
