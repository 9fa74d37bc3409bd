// Stands in for com.google.android.gms.ads.InterstitialAd of the Google Mobile Ads SDK, which no
// registry here serves: a full-screen ad of an ad unit that never fills. loadAd logs the request
// under the SDK's tag ("Ads") and answers ERROR_CODE_NO_FILL on the main thread; show shows nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class InterstitialAd {

    private final Context mContext;
    private String mAdUnitId;
    private AdListener mAdListener;

    public InterstitialAd(Context context) {
        mContext = context;
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    public boolean isLoaded() {
        return false;
    }

    public void loadAd(AdRequest request) {
        Log.i("Ads", "Ad request for ad unit " + mAdUnitId + ": no fill");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mAdListener != null) {
                    mAdListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public void show() {
        Log.w("Ads", "The interstitial has not loaded.");
    }
}
