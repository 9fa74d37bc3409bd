package ru.pelraro.mailbox.content.impl;

import android.net.Uri;

/**
 * Tells the observers of a resource, given by its content uri, that it changed or became invalid.
 */
public interface ResourceObservable {

    void notifyResourceChanged(Uri uri);

    void notifyResourceInvalidated(Uri uri);
}
