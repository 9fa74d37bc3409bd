package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import ru.pelraro.mailbox.content.AdsManager;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.AdvertisingParameters;

/**
 * The Google banner laid over a read mail. The Google ads SDK is not part of this build, so no ad
 * is filled: the overlay view stays hidden, and releasing it detaches it.
 */
public class ReadEmailBannerBinder implements AdsOverlay {

    private final Context mContext;
    private final AdsManager mAdsManager;
    private final AdvertisingBanner mBanner;
    @Nullable
    private AdvertisingParameters mParameters;
    @Nullable
    private View mView;

    public ReadEmailBannerBinder(@NonNull Context context, @NonNull AdsManager adsManager, @NonNull AdvertisingBanner banner) {
        mContext = context;
        mAdsManager = adsManager;
        mBanner = banner;
    }

    @Override
    public void showOverlay(OverlayConfig config) {
        mView = config.getView();
        // no ad to show
        hide();
    }

    @Override
    public Releasable getOverlay() {
        return new Releasable() {
            @Override
            public void release() {
                hide();
                mView = null;
            }
        };
    }

    @Override
    public void setParameters(AdvertisingParameters advertisingParameters) {
        mParameters = advertisingParameters;
    }

    @Override
    public void hide() {
        if (mView != null) {
            mView.setVisibility(View.GONE);
        }
    }
}
