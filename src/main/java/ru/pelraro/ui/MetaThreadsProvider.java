package ru.pelraro.ui;

/**
 * Tells whether the screen shows a meta thread folder (a group of mails of one kind) instead of a
 * regular folder.
 */
public interface MetaThreadsProvider {

    boolean isMetaThreadsMode();
}
