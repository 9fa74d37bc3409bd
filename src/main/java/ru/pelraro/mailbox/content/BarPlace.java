/*
 * Enum with one constant, MESSAGES_IN_THREAD_TOOLBAR.
 */
package ru.pelraro.mailbox.content;

public enum BarPlace {

    MESSAGES_IN_THREAD_TOOLBAR

}
