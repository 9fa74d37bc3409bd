// Stands in for com.google.android.gms.ads.mediation.admob.AdMobExtras of the Google Mobile Ads SDK,
// which no registry here serves: it holds the extras bundle it was made with.
package com.google.android.gms.ads.mediation.admob;

import android.os.Bundle;

public final class AdMobExtras {

    private final Bundle mExtras;

    public AdMobExtras(Bundle extras) {
        mExtras = extras;
    }
}
