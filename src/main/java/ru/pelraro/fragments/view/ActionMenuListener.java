package ru.pelraro.fragments.view;

/**
 * Receives the thread-wide actions picked in a toolbar menu or in the thread header popup.
 */
public interface ActionMenuListener {

    void toggleFlag();

    boolean isFlagged();

    void onRefresh();

    void onMove();

    void onSpam();

    void onDelete();

    void onArchive();
}
