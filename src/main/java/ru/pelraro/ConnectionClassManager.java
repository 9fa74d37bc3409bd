package ru.pelraro;

import android.support.annotation.NonNull;

import com.facebook.network.connectionclass.ConnectionQuality;

/**
 * A source of the current connection quality. Listeners hear of each change; a source measures
 * only between startListening and stopListening.
 */
public interface ConnectionClassManager {

    void addListener(ConnectionClassListener listener);

    void removeListener(ConnectionClassListener listener);

    @NonNull
    ConnectionQuality getQuality();

    void reset();

    void startListening();

    void stopListening();

    interface ConnectionClassListener {

        void onConnectionClassChanged(ConnectionQuality quality);
    }
}
