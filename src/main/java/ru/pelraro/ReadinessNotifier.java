/*
 * One-way readiness flag with listeners. markReady sets the flag and calls every listener
 * registered at that moment. A listener added afterwards is not called, so it can learn of
 * readiness only through isReady. The flag is never cleared, and each markReady call notifies the
 * listeners again.
 */
package ru.pelraro;

import android.content.Context;

import java.util.concurrent.CopyOnWriteArrayList;

import ru.pelraro.utils.Locator;

public class ReadinessNotifier {

    private final CopyOnWriteArrayList<ReadyListener> listeners;
    private boolean ready;

    public static ReadinessNotifier from(Context context) {
        return Locator.from(context).locate(ReadinessNotifier.class);
    }

    public ReadinessNotifier() {
        listeners = new CopyOnWriteArrayList<>();
    }

    public void addListener(ReadyListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ReadyListener listener) {
        listeners.remove(listener);
    }

    public boolean isReady() {
        return ready;
    }

    public void markReady() {
        ready = true;
        for (ReadyListener listener : listeners) {
            listener.onReady();
        }
    }

    public interface ReadyListener {
        void onReady();
    }
}
