// Stands in for com.my.target.nativeads.NativeAppwallAd of the myTarget ad SDK, which no registry
// serves: load() answers "no ad" at once and the banner list stays empty.
package com.my.target.nativeads;

import android.content.Context;

import com.my.target.ads.CustomParams;
import com.my.target.nativeads.banners.NativeAppwallBanner;

import java.util.ArrayList;
import java.util.List;

public class NativeAppwallAd {

    public interface AppwallAdListener {
        void onLoad(NativeAppwallAd ad);

        void onNoAd(String reason, NativeAppwallAd ad);

        void onClick(NativeAppwallBanner banner, NativeAppwallAd ad);

        void onDismissDialog(NativeAppwallAd ad);
    }

    private final int mSlotId;
    private final Context mContext;
    private final CustomParams mCustomParams = new CustomParams();
    private final List<NativeAppwallBanner> mBanners = new ArrayList<>();
    private long mCachePeriod;
    private AppwallAdListener mListener;

    public NativeAppwallAd(int slotId, Context context) {
        mSlotId = slotId;
        mContext = context;
    }

    public CustomParams getCustomParams() {
        return mCustomParams;
    }

    public void setCachePeriod(long cachePeriodMillis) {
        mCachePeriod = cachePeriodMillis;
    }

    public void setListener(AppwallAdListener listener) {
        mListener = listener;
    }

    /**
     * Unlike the SDK, which loads banners over the network and reports later, this calls
     * onNoAd("no ad") at once on the caller's thread.
     */
    public void load() {
        if (mListener != null) {
            mListener.onNoAd("no ad", this);
        }
    }

    public List<NativeAppwallBanner> getBanners() {
        return mBanners;
    }

    public void handleBannerClick(NativeAppwallBanner banner) {
    }

    public void handleBannerShow(NativeAppwallBanner banner) {
    }
}
