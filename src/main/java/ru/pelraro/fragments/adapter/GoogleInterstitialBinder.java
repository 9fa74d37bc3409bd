package ru.pelraro.fragments.adapter;

import android.support.annotation.NonNull;
import android.content.Context;
import ru.pelraro.fragments.mailbox.MailListCallback;
import ru.pelraro.mailbox.content.Interstitial;

/**
 * A Google interstitial. The Google ads SDK is not part of this build, so it never has an ad.
 */
public class GoogleInterstitialBinder extends NoFillInterstitialBinder {

    public GoogleInterstitialBinder(@NonNull Context context, @NonNull Interstitial interstitial, @NonNull MailListCallback callback) {
        super(context, interstitial, callback);
    }
}
