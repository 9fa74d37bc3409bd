package ru.pelraro.fragments.adapter.maillist;

import ru.pelraro.mailbox.OnMailItemSelectedListener.SelectionChangedReason;

/**
 * What the row binders of a mail list ask of their adapter: the selection state of the rows and
 * which row is the one open now.
 */
public interface AdapterConfig<V> {

    boolean isSelected(String id);

    /**
     * The row has no selection state yet (it came after a "select all").
     */
    boolean isAbsent(String id);

    void setItemSelected(V item, boolean selected, boolean forceNotify, SelectionChangedReason reason);

    /**
     * The row is the one whose mail is open.
     */
    boolean matchesHeader(V item);

    boolean isSelectionEnabled();

    int getSelectedCount();

    /**
     * "Select all" is on: rows loaded later are selected when they are bound.
     */
    boolean isSelectionLocked();
}
