/*
 * Defers registerReceiver and unregisterReceiver on one stored context into Callables wrapped by
 * CatchingCall. Unregistering must go through a helper for the same context the receiver was
 * registered on.
 */
package ru.pelraro.utils.safeutils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.concurrent.Callable;

/**
 * Receiver registration that never throws: unregistering a receiver that is not registered only
 * logs.
 */
public class BroadcastHelper {

    private final Context mContext;

    private BroadcastHelper(Context context) {
        mContext = context;
    }

    public static BroadcastHelper from(Context context) {
        return new BroadcastHelper(context);
    }

    public SafeCall<Intent> registerReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        return new CatchingCall<>(new Callable<Intent>() {
            @Override
            public Intent call() {
                // Returns the current sticky broadcast that matches the filter, or null when there
                // is none.
                return mContext.registerReceiver(receiver, filter);
            }
        });
    }

    public SafeCall<Void> unregisterReceiver(final BroadcastReceiver receiver) {
        return new CatchingCall<>(new Callable<Void>() {
            @Override
            public Void call() {
                mContext.unregisterReceiver(receiver);
                // Void has no instance, so the Callable returns null.
                return null;
            }
        });
    }
}
