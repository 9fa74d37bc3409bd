package ru.pelraro;

import android.content.Context;

/**
 * Per-application store of list state, shared by the message adapters.
 */
public class StateStore {

    private static StateStore sInstance;

    private StateStore() {
    }

    public static synchronized StateStore from(Context context) {
        if (sInstance == null) {
            sInstance = new StateStore();
        }
        return sInstance;
    }
}
