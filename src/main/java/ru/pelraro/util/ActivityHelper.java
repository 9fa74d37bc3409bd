package ru.pelraro.util;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

/**
 * Work for a screen that goes through system IPC and should run off the main thread.
 */
public final class ActivityHelper {

    private ActivityHelper() {
    }

    /**
     * Makes the first binder calls of the system services the screen uses (accounts, network,
     * package info), so their later calls on the main thread find them connected.
     */
    public static void prepareForIpc(Activity activity) {
        AccountManager.get(activity).getAccountsByType("com.my.mail");
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            connectivity.getActiveNetworkInfo();
        }
        NetworkUtils.getAppVersionCode(activity);
    }
}
