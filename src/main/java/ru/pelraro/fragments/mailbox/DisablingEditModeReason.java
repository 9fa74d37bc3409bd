package ru.pelraro.fragments.mailbox;

/**
 * Why a mail list left edit mode; passed to onEditModeDisabled, null when the mode ends without a
 * user action (e.g. the list was reloaded).
 */
public enum DisablingEditModeReason {
    NOTHING_SELECTED,
    OPERATION_DONE,
    BACK_PRESSED
}
