package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.support.annotation.NonNull;

import ru.pelraro.fragments.mailbox.MailListCallback;
import ru.pelraro.mailbox.content.Interstitial;

/**
 * Loads and shows one full-screen ad. The callback hears onAdShown when the ad is ready to show,
 * onAdHidden when it could not be loaded and onListRefreshed when the shown ad was closed. After
 * cancel the callback hears nothing more.
 */
public abstract class InterstitialBinder {

    @NonNull
    private final Context mContext;
    @NonNull
    private final Interstitial mInterstitial;
    @NonNull
    private final MailListCallback mCallback;
    private boolean mCancelled;

    protected InterstitialBinder(@NonNull Context context, @NonNull Interstitial interstitial, @NonNull MailListCallback callback) {
        mContext = context;
        mInterstitial = interstitial;
        mCallback = callback;
    }

    public void load() {
        mCancelled = false;
        loadAd();
    }

    public void show() {
        if (!mCancelled) {
            showAd();
        }
    }

    public void cancel() {
        mCancelled = true;
        onCancelled();
    }

    protected abstract void loadAd();

    protected abstract void showAd();

    protected void onCancelled() {
    }

    protected void notifyLoaded() {
        if (!mCancelled) {
            mCallback.onAdShown();
        }
    }

    protected void notifyFailed() {
        if (!mCancelled) {
            mCallback.onAdHidden();
        }
    }

    protected void notifyClosed() {
        if (!mCancelled) {
            mCallback.onListRefreshed();
        }
    }

    @NonNull
    protected Context getContext() {
        return mContext;
    }

    @NonNull
    protected Interstitial getInterstitial() {
        return mInterstitial;
    }
}
