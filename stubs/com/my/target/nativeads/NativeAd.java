// Stands in for com.my.target.nativeads.NativeAd of the myTarget ad SDK, which no registry serves:
// load() answers "no ad" on the main thread and there is never a banner.
package com.my.target.nativeads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.my.target.core.facades.b;
import com.my.target.nativeads.banners.NativePromoBanner;

import java.util.List;

public class NativeAd extends b {

    public interface NativeAdListener {
        void onLoad(b ad);

        void onNoAd(String reason, b ad);

        void onClick(b ad);
    }

    private final int mSlotId;
    private final Context mContext;
    private NativeAdListener mListener;
    private View mRegisteredView;

    public NativeAd(int slotId, Context context) {
        mSlotId = slotId;
        mContext = context;
    }

    public void setListener(NativeAdListener listener) {
        mListener = listener;
    }

    /**
     * Never requests an ad, unlike the SDK, which fetches one over the network: each call only
     * posts onNoAd("no ad") to the main thread.
     */
    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onNoAd("no ad", NativeAd.this);
                }
            }
        });
    }

    public NativePromoBanner getBanner() {
        return null;
    }

    public void registerView(View view) {
        mRegisteredView = view;
    }

    public void registerView(View view, List<View> clickableViews) {
        mRegisteredView = view;
    }

    public void unregisterView() {
        mRegisteredView = null;
    }
}
