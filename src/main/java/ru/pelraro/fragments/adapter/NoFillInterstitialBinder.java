package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import ru.pelraro.fragments.mailbox.MailListCallback;
import ru.pelraro.mailbox.content.Interstitial;

/**
 * An interstitial of an ad network whose SDK is not part of this build: every load ends without an
 * ad, so the next provider is tried.
 */
public abstract class NoFillInterstitialBinder extends InterstitialBinder {

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    protected NoFillInterstitialBinder(@NonNull Context context, @NonNull Interstitial interstitial, @NonNull MailListCallback callback) {
        super(context, interstitial, callback);
    }

    @Override
    protected void loadAd() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyFailed();
            }
        });
    }

    @Override
    protected void showAd() {
        notifyClosed();
    }

    @Override
    protected void onCancelled() {
        mHandler.removeCallbacksAndMessages(null);
    }
}
