package ru.pelraro.fragments;

import android.support.annotation.NonNull;
import android.content.Context;
import ru.pelraro.fragments.adapter.NoFillInterstitialBinder;
import ru.pelraro.fragments.mailbox.MailListCallback;
import ru.pelraro.mailbox.content.Interstitial;

/**
 * A Facebook interstitial. The Facebook audience SDK is not part of this build, so it never has an ad.
 */
public class FacebookInterstitialBinder extends NoFillInterstitialBinder {

    public FacebookInterstitialBinder(@NonNull Context context, @NonNull Interstitial interstitial, @NonNull MailListCallback callback) {
        super(context, interstitial, callback);
    }
}
