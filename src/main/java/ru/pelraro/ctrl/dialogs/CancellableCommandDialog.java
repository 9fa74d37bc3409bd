package ru.pelraro.ctrl.dialogs;

import ru.pelraro.mailbox.cmd.Cancellable2;

/**
 * A cancellable dialog that cancels the running command set on it.
 */
public abstract class CancellableCommandDialog extends BaseCancellableDialog {

    private Cancellable2 command;

    public void setCommand(Cancellable2 command) {
        this.command = command;
    }

    @Override
    protected void onCancel() {
        // Cancelling before a command is set does nothing.
        if (command != null) {
            command.cancel();
        }
    }

}
