// Stands in for Firebase Instance ID: one random id per process, no Firebase backend.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final String mId = UUID.randomUUID().toString().replace("-", "").substring(0, 11);

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getId() {
        return mId;
    }

    /** The push token of this instance: stable for the process, derived from the id. */
    public String getToken() {
        return mId + ":push";
    }
}
