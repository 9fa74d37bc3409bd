package ru.pelraro.mailbox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.Nullable;

/**
 * Receives {@link ConnectivityManager#CONNECTIVITY_ACTION} and tells a subclass when the kind of
 * connection changes. The state seen at construction is the starting point, so the broadcast that
 * comes at registration with an unchanged state is not reported.
 */
public abstract class NetworkStateReceiver extends BroadcastReceiver {

    public enum NetworkState {
        NONE,
        WIFI,
        MOBILE
    }

    private NetworkState mState;

    public NetworkStateReceiver(Context context) {
        mState = getNetworkState(context, getNetworkInfo(context));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkState state = getNetworkState(context, getNetworkInfo(context));
        if (state != mState) {
            mState = state;
            onNetworkStateChanged(state);
        }
    }

    protected abstract void onNetworkStateChanged(NetworkState networkState);

    @Nullable
    protected NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /**
     * No connected network is NONE, Wi-Fi is WIFI, any other connected network is MOBILE.
     */
    protected NetworkState getNetworkState(Context context, @Nullable NetworkInfo networkInfo) {
        if (networkInfo == null || !networkInfo.isConnected()) {
            return NetworkState.NONE;
        }
        return networkInfo.getType() == ConnectivityManager.TYPE_WIFI ? NetworkState.WIFI : NetworkState.MOBILE;
    }
}
