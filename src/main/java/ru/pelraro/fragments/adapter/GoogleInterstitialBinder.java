/*
 * Shows an interstitial through the Google Mobile Ads InterstitialAd. loadAd creates the ad with
 * the current provider's placement id as its ad unit. The ad's listener events are passed on to
 * the base class's notifyLoaded, notifyFailed and notifyClosed.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import ru.pelraro.fragments.mailbox.MailListCallback;
import ru.pelraro.mailbox.content.Interstitial;

/**
 * A Google interstitial: the current provider's placement is the ad unit the Google ads SDK loads.
 */
public class GoogleInterstitialBinder extends InterstitialBinder {

    private InterstitialAd mAd;

    public GoogleInterstitialBinder(@NonNull Context context, @NonNull Interstitial interstitial, @NonNull MailListCallback callback) {
        super(context, interstitial, callback);
    }

    @Override
    protected void loadAd() {
        // A new ad object is made on each load and replaces the previous one.
        mAd = new InterstitialAd(getContext());
        mAd.setAdUnitId(getInterstitial().getCurrent().getPlacementId());
        mAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                notifyLoaded();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // The error code is dropped; only the fact that loading failed is reported.
                notifyFailed();
            }

            @Override
            public void onAdClosed() {
                notifyClosed();
            }
        });
        mAd.loadAd(new AdRequest.Builder().build());
    }

    @Override
    protected void showAd() {
        // mAd is set only in loadAd, so loadAd must have run before this is called.
        mAd.show();
    }
}
