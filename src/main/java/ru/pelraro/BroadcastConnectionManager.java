/*
 * Estimates connection quality from the network type and the mobile subtype instead of measuring
 * throughput. startListening first publishes a quality for the current network and then registers
 * a receiver for connectivity-change broadcasts. Each broadcast goes through the internal
 * listener, which maps the info to a quality and passes it to updateQuality. stopListening
 * unregisters the receiver.
 */
package ru.pelraro;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.facebook.network.connectionclass.ConnectionQuality;

import ru.pelraro.utils.safeutils.BroadcastHelper;

/**
 * {@link MailRuConnectionClassManager} implementation that uses a basic
 * check based on {@link android.net.NetworkInfo#getType()} and
 * {@link android.net.NetworkInfo#getSubtype()}.
 */
class BroadcastConnectionManager extends MailRuConnectionClassManager {

    private final NetworkInfoListener internalListener = new NetworkInfoListener() {
        @Override
        public void onNetworkInfo(NetworkInfo networkInfo) {
            // A null NetworkInfo is reported as UNKNOWN here, while refreshQuality skips the
            // update and keeps the previous quality.
            ConnectionQuality quality = ConnectionQuality.UNKNOWN;
            if (networkInfo != null) {
                quality = qualityOf(networkInfo);
            }
            updateQuality(quality);
        }
    };

    private final NetworkStateChangeReceiver networkReceiver = new NetworkStateChangeReceiver(internalListener);

    protected BroadcastConnectionManager(Context context, NetworkInfoSource connectionClassStateChangeListener) {
        super(context, connectionClassStateChangeListener);
    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        BroadcastHelper.from(getContext()).registerReceiver(networkReceiver, filter).call();
    }

    private void unregisterReceiver() {
        BroadcastHelper.from(getContext()).unregisterReceiver(networkReceiver).call();
    }

    private void refreshQuality() {
        NetworkInfo info = getNetworkInfo();
        if (info != null) {
            updateQuality(qualityOf(info));
        }
    }

    /**
     * Maps mobile subtypes as follows: LTE gives EXCELLENT, the HSPA family gives GOOD, EDGE gives
     * MODERATE and GPRS gives POOR. Any other mobile subtype, and every non-mobile type, falls
     * through to the last line. For example, a connected Wi-Fi network gives MODERATE, and a
     * disconnected one gives UNKNOWN.
     */
    private ConnectionQuality qualityOf(NetworkInfo info) {
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            int subType = info.getSubtype();
            if (subType == TelephonyManager.NETWORK_TYPE_LTE) {
                return ConnectionQuality.EXCELLENT;
            } else if (subType == TelephonyManager.NETWORK_TYPE_HSPA
                    || subType == TelephonyManager.NETWORK_TYPE_HSDPA
                    || subType == TelephonyManager.NETWORK_TYPE_HSUPA) {
                return ConnectionQuality.GOOD;
            } else if (subType == TelephonyManager.NETWORK_TYPE_EDGE) {
                return ConnectionQuality.MODERATE;
            } else if (subType == TelephonyManager.NETWORK_TYPE_GPRS) {
                return ConnectionQuality.POOR;
            }
        }
        return info.isConnectedOrConnecting() ? ConnectionQuality.MODERATE : ConnectionQuality.UNKNOWN;
    }

    @Override
    public void startListening() {
        // The refresh runs before registration, so a quality is published right away instead of
        // waiting for the next broadcast.
        refreshQuality();
        registerReceiver();
    }

    @Override
    public void stopListening() {
        unregisterReceiver();
    }
}
