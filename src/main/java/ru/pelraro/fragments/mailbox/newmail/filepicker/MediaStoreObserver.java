/*
 * Bridges MediaStore content changes to a single MediaChangeListener. Starting to observe
 * registers for the external image and video collections, and each change notification is passed
 * to whichever listener is current. The ObserverRegistry methods cast their argument to
 * MediaChangeListener and delegate to startObserving and stopObserving. Clearing drops the
 * listener and unregisters this observer from both collections at once.
 */
package ru.pelraro.fragments.mailbox.newmail.filepicker;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.annotation.Nullable;

import ru.pelraro.mailbox.cmd.ObserverRegistry;

public class MediaStoreObserver extends ContentObserver implements ObserverRegistry {

    private Context context;

    @Nullable
    private MediaChangeListener listener;

    @Override
    public void removeListener(Object observer) {
        stopObserving((MediaChangeListener) observer);
    }

    @Override
    public void addListener(Object observer) {
        startObserving((MediaChangeListener) observer);
    }

    public MediaStoreObserver(Context context) {
        // The main-looper Handler makes onChange run on the UI thread, so the listener can touch
        // views directly.
        super(new Handler(Looper.getMainLooper()));
        this.context = context.getApplicationContext();
    }

    @Override
    public void onChange(boolean selfChange) {
        if (listener != null) {
            listener.onMediaChanged();
        }
    }

    public void startObserving(MediaChangeListener listener) {
        this.listener = listener;
        // With notifyForDescendants false, only changes reported for these exact collection URIs
        // reach onChange.
        context.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, this);
        context.getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, false, this);
    }

    /**
     * The argument is not consulted; stopping always drops whatever listener is current and
     * unregisters.
     */
    public void stopObserving(MediaChangeListener listener) {
        clear();
    }

    @Override
    public void clear() {
        listener = null;
        context.getContentResolver().unregisterContentObserver(this);
    }

}
