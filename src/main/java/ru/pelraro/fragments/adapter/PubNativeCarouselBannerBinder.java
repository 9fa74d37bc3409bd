package ru.pelraro.fragments.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingBanner;

/**
 * A carousel of PubNative cards. The PubNative SDK is not part of this build, so no ad is filled
 * and the banner moves on to its next provider.
 */
public class PubNativeCarouselBannerBinder extends NoFillBannerBinder<BannersAdapter.CardsViewHolder> {

    public PubNativeCarouselBannerBinder(@NonNull Context context, @Nullable Activity activity, @NonNull AdvertisingBanner banner,
                                         @NonNull Advertising.Location location, @Nullable BannerStateListener stateListener) {
        super(context, banner, location, stateListener);
    }

    @Override
    protected String getAdType() {
        return "pubnative_carousel";
    }
}
