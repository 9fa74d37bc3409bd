package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingBanner;

/**
 * A banner of an ad network whose SDK is not part of this build: every request ends without an ad,
 * so the banner moves on to its next provider.
 */
abstract class NoFillBannerBinder<T extends BannersAdapter.BannerHolder> extends BannerPresenter<T> {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    @Nullable
    private final BannerStateListener mStateListener;

    NoFillBannerBinder(@NonNull Context context, @NonNull AdvertisingBanner banner, @NonNull Advertising.Location location,
                       @Nullable BannerStateListener stateListener) {
        super(context, banner, location);
        mStateListener = stateListener;
    }

    @Override
    public boolean isInteractive() {
        return false;
    }

    /**
     * The answer is posted, as an SDK's would be, so it arrives after the bind has finished.
     */
    @Override
    protected void onBannerBound() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mStateListener != null) {
                    mStateListener.onAdHidden();
                }
            }
        });
    }

    @Override
    public void onDetached() {
        super.onDetached();
        mHandler.removeCallbacksAndMessages(null);
    }
}
