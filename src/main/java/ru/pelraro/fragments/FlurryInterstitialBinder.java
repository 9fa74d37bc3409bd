package ru.pelraro.fragments;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

import ru.pelraro.fragments.adapter.InterstitialBinder;
import ru.pelraro.fragments.mailbox.MailListCallback;
import ru.pelraro.mailbox.content.Interstitial;

/**
 * A Flurry interstitial, shown over the given activity. The Flurry SDK is not part of this build,
 * so every load ends without an ad and the next provider is tried.
 */
public class FlurryInterstitialBinder extends InterstitialBinder {

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public FlurryInterstitialBinder(@NonNull FragmentActivity activity, @NonNull Interstitial interstitial, @NonNull MailListCallback callback) {
        super(activity, interstitial, callback);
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
