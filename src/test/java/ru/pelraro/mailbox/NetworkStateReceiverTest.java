/*
 * Feeds a receiver three connectivity broadcasts while the shadow connectivity manager's active
 * network is switched, and records what the receiver reports. The broadcast intent never changes
 * and carries no extras, so only the active network differs between calls.
 */
package ru.pelraro.mailbox;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetworkStateReceiverTest {

    @Test
    public void reportsOnlyChangesOfTheConnectionKind() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is active before the receiver is built; the first broadcast sees that same Wi-Fi,
        // and the expected list has nothing for it.
        setNetwork(manager, ConnectivityManager.TYPE_WIFI, true);

        final List<NetworkStateReceiver.NetworkState> states = new ArrayList<>();
        NetworkStateReceiver receiver = new NetworkStateReceiver(context) {
            @Override
            protected void onNetworkStateChanged(NetworkState networkState) {
                states.add(networkState);
            }
        };
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        receiver.onReceive(context, intent);
        setNetwork(manager, ConnectivityManager.TYPE_MOBILE, true);
        receiver.onReceive(context, intent);
        // A disconnected mobile network is expected to be reported as NONE, not as MOBILE.
        setNetwork(manager, ConnectivityManager.TYPE_MOBILE, false);
        receiver.onReceive(context, intent);

        assertEquals(List.of(NetworkStateReceiver.NetworkState.MOBILE, NetworkStateReceiver.NetworkState.NONE), states);
    }

    private static void setNetwork(ConnectivityManager manager, int type, boolean connected) {
        // The detailed state and the state both follow the connected flag; the subtype is 0 and
        // the network is marked available.
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(manager).setActiveNetworkInfo(info);
    }
}
