package ru.pelraro.mailbox.cmd.database;

/**
 * Where an inserted item goes in the list it is added to.
 */
public enum InsertPosition {
    TOP,
    BOTTOM
}
