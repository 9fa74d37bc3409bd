/*
 * Callbacks for changes to image blocking and for reloading a message body.
 */
package ru.pelraro.fragments.mailbox;

public interface ThreadActionsListener {

    void onImagesBlocked();
    void reloadBody();
    void onImagesUnblocked();
}
