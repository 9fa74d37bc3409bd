package ru.pelraro.ui;

/**
 * What the toolbar of the main screen asks of it.
 */
public interface ToolbarController {

    void onHomeButtonClicked();

    /**
     * True while a mail, not the list, is on screen.
     */
    boolean isMailViewMode();

    int getToolbarHeight();

    /**
     * Marks the toolbar with the login of the account it shows.
     */
    void setToolbarTag(String login);
}
