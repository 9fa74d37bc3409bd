package ru.pelraro.fragments;

import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import ru.pelraro.fragments.adapter.NoFillInterstitialBinder;
import ru.pelraro.fragments.mailbox.MailListCallback;
import ru.pelraro.mailbox.content.Interstitial;

/**
 * A Flurry interstitial, shown over the given activity. The Flurry SDK is not part of this build, so it never has an ad.
 */
public class FlurryInterstitialBinder extends NoFillInterstitialBinder {

    public FlurryInterstitialBinder(@NonNull FragmentActivity activity, @NonNull Interstitial interstitial, @NonNull MailListCallback callback) {
        super(activity, interstitial, callback);
    }
}
