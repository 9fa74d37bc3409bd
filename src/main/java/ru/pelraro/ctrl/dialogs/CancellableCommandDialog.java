/*
 * A dialog base that forwards a cancel to the most recently set Cancellable command, or does
 * nothing if none was set.
 */
package ru.pelraro.ctrl.dialogs;

import ru.pelraro.mailbox.cmd.Cancellable;

public abstract class CancellableCommandDialog extends BaseCancellableDialog {

    private Cancellable command;

    public void setCommand(Cancellable command) {
        this.command = command;
    }

    @Override
    protected void onCancel() {
        if (command != null) {
            command.cancel();
        }
    }

}
