// Stands in for com.google.android.gms.ads.AdListener of the Google Mobile Ads SDK, which no
// registry here serves: the callbacks of an ad's load, each doing nothing unless overridden.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
