/*
 * Builds the select command for Interstitial rows from the params, passing the base command a
 * TypeFilter that keeps only Interstitial instances of a collection.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import ru.pelraro.mailbox.content.Interstitial;

/**
 * Selects the stored interstitial matching the params.
 */
public class SelectInterstitial extends SelectAdsContentCommand<Interstitial> {

    public SelectInterstitial(Context context, BannerRequestParams params) {
        super(context, Interstitial.class, params, new TypeFilter<Interstitial>(Interstitial.class));
    }
}
