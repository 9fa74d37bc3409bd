/*
 * Base for connection-quality sources: subclasses report a measured ConnectionQuality through
 * updateQuality. A listener added later is sent the current value at once. The value starts at
 * UNKNOWN and reset returns it there. Network state reaches subclasses through
 * NetworkStateChangeReceiver, which on any broadcast reads the current NetworkInfo from the
 * injected source and passes it to its callback.
 */
package ru.pelraro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.facebook.network.connectionclass.ConnectionQuality;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Keeps the current connection quality and notifies registered listeners on the main thread when it changes.
 */
public abstract class MailRuConnectionClassManager implements ConnectionClassManager {

    private final Context context;
    private final NetworkInfoSource networkInfoSource;
    private final Handler handler;
    /**
     * Atomic so getQuality calls from any thread see the latest value set.
     */
    private AtomicReference<ConnectionQuality> quality;
    /**
     * Copy-on-write set: notifyListeners iterates a snapshot, so listeners may add or remove
     * themselves during a callback, and duplicates are ignored.
     */
    private final Set<ConnectionClassListener> listeners;

    protected MailRuConnectionClassManager(@NonNull Context context, @NonNull NetworkInfoSource networkInfoSource) {
        this.context = context;
        this.networkInfoSource = networkInfoSource;
        handler = new Handler(Looper.getMainLooper());
        quality = new AtomicReference<>(ConnectionQuality.UNKNOWN);
        listeners = new CopyOnWriteArraySet<>();
    }

    @Override
    public void addListener(ConnectionClassListener listener) {
        // add returns false for a listener already present, so re-adding does not deliver the
        // current quality a second time.
        if (listeners.add(listener)) {
            notifyListener(listener, getQuality());
        }
    }

    @Override
    public void removeListener(ConnectionClassListener listener) {
        listeners.remove(listener);
    }

    protected Context getContext() {
        return context;
    }

    @Override
    @NonNull
    public ConnectionQuality getQuality() {
        return quality.get();
    }

    protected void updateQuality(ConnectionQuality newQuality) {
        // Listeners hear only real changes: reporting GOOD twice in a row notifies once.
        final ConnectionQuality previousQuality = getQuality();
        quality.set(newQuality);
        if (previousQuality != newQuality) {
            notifyListeners(newQuality);
        }
    }

    private void notifyListeners(ConnectionQuality newQuality) {
        for (ConnectionClassListener listener : listeners) {
            notifyListener(listener, newQuality);
        }
    }

    protected void notifyListener(final ConnectionClassListener listener, final ConnectionQuality quality) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                listener.onConnectionClassChanged(quality);
            }
        };
        // On the main thread the callback runs at once and synchronously; from any other thread it
        // is posted to the main looper and runs later.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            r.run();
        } else {
            handler.post(r);
        }
    }

    @Override
    public void reset() {
        // Sets UNKNOWN without notifying, so listeners keep the last value they were sent until an
        // updateQuality with a value other than UNKNOWN.
        quality.set(ConnectionQuality.UNKNOWN);
    }

    @Nullable
    protected NetworkInfo getNetworkInfo() {
        return networkInfoSource.getInfo();
    }

    NetworkInfoSource getNetworkInfoSource() {
        return networkInfoSource;
    }

    public interface NetworkInfoListener {

        void onNetworkInfo(NetworkInfo networkInfo);
    }

    /**
     * Inner class so onReceive can call the outer manager's getNetworkInfo; the broadcast intent
     * itself is not read.
     */
    public class NetworkStateChangeReceiver extends BroadcastReceiver {

        private final NetworkInfoListener callback;

        public NetworkStateChangeReceiver(NetworkInfoListener callback) {
            this.callback = callback;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // May be null per getNetworkInfo's annotation; the callback receives it as is.
            NetworkInfo info = getNetworkInfo();
            callback.onNetworkInfo(info);
        }
    }
}
