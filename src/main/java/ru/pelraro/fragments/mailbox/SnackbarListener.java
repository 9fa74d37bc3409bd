package ru.pelraro.fragments.mailbox;

/**
 * A screen that shows snackbars itself.
 */
public interface SnackbarListener {

    /**
     * @return true when the message was taken; false lets the caller show it another way
     */
    boolean showSnackbar(SnackbarMessage message);

    /**
     * Told when a snackbar has come on screen and when it has gone.
     */
    interface SnackBarCallback {
        void onShown();

        void onDismissed();
    }
}
