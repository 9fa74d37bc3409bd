package ru.pelraro.mailbox.content.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Intent to an app's store page: the store app when one is installed, else the store web page.
 */
public class PlayMarketIntentCreator {

    private static final String MARKET_URI = "market://details?id=";
    private static final String WEB_URI = "https://play.google.com/store/apps/details?id=";

    private final Context mContext;

    public PlayMarketIntentCreator(Context context) {
        mContext = context;
    }

    /**
     * Opens a link (e.g. a market link an ad redirect led to) with whatever app handles it.
     */
    public Intent createIntentFromUri(String uri) {
        return withTaskFlag(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    public Intent createIntentFromPackage(String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_URI + packageName));
        PackageManager packageManager = mContext.getPackageManager();
        if (intent.resolveActivity(packageManager) == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(WEB_URI + packageName));
        }
        return withTaskFlag(intent);
    }

    // Started from a non-activity context (ads use the application), the activity needs its own task.
    private Intent withTaskFlag(Intent intent) {
        if (!(mContext instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
