package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingBanner;

/**
 * A Facebook native banner. The Facebook audience SDK is not part of this build, so no ad is
 * filled.
 */
public class FacebookBannerBinder extends NoFillBannerBinder<BannersAdapter.FacebookBannerHolder> {

    public FacebookBannerBinder(@NonNull Context context, @NonNull AdvertisingBanner banner, @NonNull Advertising.Location location,
                                @Nullable BannerStateListener stateListener) {
        super(context, banner, location, stateListener);
    }

    @Override
    protected String getAdType() {
        return "facebook";
    }
}
