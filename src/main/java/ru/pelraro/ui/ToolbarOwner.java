package ru.pelraro.ui;

import ru.pelraro.uikit.actionbar.ActionBarHelper;

/**
 * A screen whose fragment builds its toolbar: the screen keeps the helper that shows and hides
 * it and says how it looks.
 */
public interface ToolbarOwner extends ActionBarProvider {

    ActionBarHelper.ActionBarListener getActionBarListener();

    int getToolbarMinHeight();

    /**
     * True: the navigation icon is an up arrow instead of the menu icon.
     */
    boolean useArrowAsNavIcon();

    void onToolbarVisibilityChanged(boolean visible);
}
