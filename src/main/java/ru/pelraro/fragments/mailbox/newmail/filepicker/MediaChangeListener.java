package ru.pelraro.fragments.mailbox.newmail.filepicker;

/**
 * Told when the device's pictures or videos change.
 */
public interface MediaChangeListener {
    void onMediaChanged();
}
