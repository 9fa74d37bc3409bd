// Stands in for Firebase Performance Monitoring's URL connection instrumentation: the connection
// is returned as it is, nothing is measured.
package com.google.firebase.perf.network;

import java.net.URLConnection;

public class FirebasePerfUrlConnection {

    public static Object instrument(Object connection) {
        return connection;
    }

    private FirebasePerfUrlConnection() {
    }
}
