package ru.pelraro.ui;

/**
 * What a search fragment tells the screen that hosts it.
 */
public interface SearchCallbacks {

    void onSearchStarted();

    boolean isSearchInProgress();

    void onSearchFinished();

    void onQueryChanged(String query);

    /**
     * The user left the search.
     */
    void onClose();
}
