package ru.pelraro.fragments.mailbox;

/**
 * Decides whether images of a mail are loaded; listeners hear when loading is switched on or off.
 */
public interface ImageLoaderModeManager extends ListenerRegistry {
}
