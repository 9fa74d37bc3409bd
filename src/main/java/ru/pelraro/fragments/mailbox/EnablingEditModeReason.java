package ru.pelraro.fragments.mailbox;

/**
 * Why a mail list entered edit mode; passed to onEditModeEnabled, null when the mode is restored
 * without a user action.
 */
public enum EnablingEditModeReason {
    LONG_CLICK,
    AVATAR_CLICK
}
