package ru.pelraro.mailbox;

/**
 * A list that shows the selection of mail items: told when selection mode is switched on or off.
 */
public interface ItemObserver {

    /**
     * @param enabled     whether selection mode is on
     * @param forceUpdate whether the rows are to be redrawn now
     */
    void updateSelectionState(boolean enabled, boolean forceUpdate);
}
