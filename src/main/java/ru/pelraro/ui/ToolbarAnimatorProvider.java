package ru.pelraro.ui;

import ru.pelraro.uikit.actionbar.ActionBarHelper;

/**
 * Activity whose toolbar hides and shows as the content scrolls.
 */
public interface ToolbarAnimatorProvider {

    ActionBarHelper getToolbarAnimator();
}
