package ru.pelraro.ui;

import ru.pelraro.uikit.actionbar.ActionBarHelper;

/**
 * A screen whose action bar its fragments may show, hide or reset.
 */
public interface ActionBarProvider {

    ActionBarHelper getActionBarHelper();
}
