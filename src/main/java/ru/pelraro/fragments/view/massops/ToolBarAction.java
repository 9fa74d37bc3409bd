package ru.pelraro.fragments.view.massops;

import android.support.annotation.StringRes;

import ru.pelraro.ui.MassOperationsToolBar;

/**
 * One action of the mass operations tool bar: the title it is shown with and the command a tap
 * runs against the tool bar's callback.
 */
public class ToolBarAction {

    /**
     * What a tap does; the roles of the mailbox screen implement it.
     */
    public interface Command {
        void execute(MassOperationsToolBar.ToolBarCallback callback);
    }

    private final Command mCommand;
    @StringRes
    private final int mTitle;

    public ToolBarAction(Command command, @StringRes int title) {
        mCommand = command;
        mTitle = title;
    }

    public Command getCommand() {
        return mCommand;
    }

    @StringRes
    public int getTitle() {
        return mTitle;
    }
}
