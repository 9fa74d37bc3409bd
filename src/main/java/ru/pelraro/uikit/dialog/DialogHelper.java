package ru.pelraro.uikit.dialog;

/**
 * Holds the types a screen implements to host the dialogs of the kit.
 */
public final class DialogHelper {

    private DialogHelper() {
    }

    /**
     * Marks a screen that hosts kit dialogs; nothing calls a member of it.
     */
    public interface DialogCallbacks {
    }
}
