package ru.pelraro.mailbox.cmd.server;

/**
 * Who started a request: the user (MANUAL), the app in the normal flow (STANDARD) or background
 * sync (BACKGROUND).
 */
public enum RequestInitiator {
    BACKGROUND,
    MANUAL,
    STANDARD
}
