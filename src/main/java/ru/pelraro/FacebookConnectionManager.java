/*
 * Bridges the connection class library's singleton to the app's ConnectionClassManager. Bandwidth
 * changes the library reports go to the base manager's updateQuality, and start, stop and reset
 * map onto the singleton's register, remove and reset.
 */
package ru.pelraro;

import android.content.Context;
import android.support.annotation.NonNull;

import com.facebook.network.connectionclass.ConnectionClassManager.ConnectionClassStateChangeListener;
import com.facebook.network.connectionclass.ConnectionQuality;

/**
 * Reports the quality that the connection class library derives from the bandwidth samples the
 * app's downloads feed it.
 */
class FacebookConnectionManager extends MailRuConnectionClassManager implements ConnectionClassStateChangeListener {

    FacebookConnectionManager(@NonNull Context context, @NonNull NetworkInfoSource networkInfoSource) {
        super(context, networkInfoSource);
    }

    @Override
    public void onBandwidthStateChange(ConnectionQuality bandwidthState) {
        updateQuality(bandwidthState);
    }

    @Override
    public void reset() {
        super.reset();
        // Clears the library singleton's state as well as the base manager's.
        com.facebook.network.connectionclass.ConnectionClassManager.getInstance().reset();
    }

    @Override
    public void startListening() {
        // Registering returns the library's current state, which seeds the quality at once instead
        // of waiting for the first change.
        updateQuality(com.facebook.network.connectionclass.ConnectionClassManager.getInstance().register(this));
    }

    @Override
    public void stopListening() {
        com.facebook.network.connectionclass.ConnectionClassManager.getInstance().remove(this);
    }
}
