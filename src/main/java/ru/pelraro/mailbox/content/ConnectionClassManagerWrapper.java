/*
 * Routes connection-quality calls through static methods to the shared ConnectionClassManager
 * singleton of the connection class library. Callers use it to report bandwidth samples, read the
 * current quality and manage listeners.
 */
package ru.pelraro.mailbox.content;

import com.facebook.network.connectionclass.ConnectionClassManager;
import com.facebook.network.connectionclass.ConnectionQuality;

public class ConnectionClassManagerWrapper {

    /**
     * While non-null, this static override replaces what getCurrentBandwidthQuality reports for
     * every caller. register still returns the manager's own quality.
     */
    private static ConnectionQuality sTestConnectionQuality;

    public static void reset() {
        ConnectionClassManager.getInstance().reset();
    }

    public static ConnectionQuality getCurrentBandwidthQuality() {
        if (sTestConnectionQuality != null) {
            return sTestConnectionQuality;
        }
        return ConnectionClassManager.getInstance().getCurrentBandwidthQuality();
    }

    public static void addBandwidth(long byteSize, long timeInMillis) {
        ConnectionClassManager.getInstance().addBandwidth(byteSize, timeInMillis);
    }

    /**
     * The only instance method; it holds no state and reads the same singleton.
     */
    public double getDownloadKBitsPerSecond() {
        return ConnectionClassManager.getInstance().getDownloadKBitsPerSecond();
    }

    public static ConnectionQuality register(ConnectionClassManager.ConnectionClassStateChangeListener listener) {
        return ConnectionClassManager.getInstance().register(listener);
    }

    public static void remove(ConnectionClassManager.ConnectionClassStateChangeListener listener) {
        ConnectionClassManager.getInstance().remove(listener);
    }

    /**
     * Overrides the reported connection quality; meant for tests.
     */
    public static void setTestConnectionQuality(ConnectionQuality connectionQuality) {
        sTestConnectionQuality = connectionQuality;
    }
}
