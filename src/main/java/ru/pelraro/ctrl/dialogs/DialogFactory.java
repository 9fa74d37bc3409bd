package ru.pelraro.ctrl.dialogs;

/**
 * Makes the dialogs shown while a command runs.
 */
public class DialogFactory {

    /**
     * A progress dialog up to max (e.g. the bytes to download) that cancels its command when the
     * user cancels it.
     */
    public static CancellableCommandDialog createProgressDialog(String message, int max) {
        CommandProgressDialog dialog = new CommandProgressDialog();
        dialog.setArguments(BaseCancellableDialog.createArguments(message, max));
        return dialog;
    }

    /**
     * The dialog {@link #createProgressDialog} makes; public so the system can recreate it.
     */
    public static class CommandProgressDialog extends CancellableCommandDialog {
    }
}
