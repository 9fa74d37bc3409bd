package ru.pelraro.ui;

import ru.pelraro.uikit.actionbar.ActionBarHelper;

/**
 * An activity whose action bar a mail view may drive.
 */
public interface MailActivityInterface {

    ActionBarHelper.ActionBarListener getActionBarListener();
}
