package ru.pelraro.util;

import ru.pelraro.mailbox.NetworkStateReceiver;

/**
 * Told of each change of the network state seen by a NetworkStateReceiver.
 */
public interface NetworkStateListener {

    void onNetworkStateChanged(NetworkStateReceiver.NetworkState networkState);
}
