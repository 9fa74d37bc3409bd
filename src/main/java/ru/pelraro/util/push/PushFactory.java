package ru.pelraro.util.push;

import android.content.Context;

/**
 * The source of the push-service parts for one push type (see {@link PushType}): the transport
 * that keeps the device's token and the updater that brings it up to date.
 */
public interface PushFactory {

    PushMessagesTransport createTransport(Context context);

    PushUpdater createUpdater(Context context);
}
