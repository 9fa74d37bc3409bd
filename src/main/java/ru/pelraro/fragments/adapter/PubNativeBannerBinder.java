package ru.pelraro.fragments.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingBanner;

/**
 * A PubNative native banner. The PubNative SDK is not part of this build, so no ad is filled; the
 * factory hands it no state listener, so the slot just stays empty.
 */
public class PubNativeBannerBinder extends NoFillBannerBinder<BannersAdapter.NativeBannerHolder> {

    public PubNativeBannerBinder(@NonNull Context context, @Nullable Activity activity, @NonNull AdvertisingBanner banner,
                                 @NonNull Advertising.Location location) {
        super(context, banner, location, null);
    }

    @Override
    protected String getAdType() {
        return "pubnative";
    }
}
