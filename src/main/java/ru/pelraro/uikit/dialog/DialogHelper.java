package ru.pelraro.uikit.dialog;

/**
 * Holds the types a screen implements to host the dialogs of the kit.
 */
public final class DialogHelper {

    private DialogHelper() {
    }

    /**
     * Marks a screen that hosts kit dialogs; the first commit calls no member of it.
     */
    public interface DialogCallbacks {
    }
}
