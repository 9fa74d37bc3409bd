package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * A native ad requested from an SDK that answers later: the ad is asked for once, the holder shows
 * progress until it comes, and the state listener hears whether the banner shows an ad or should
 * move on to the next provider.
 */
@LogConfig(logLevel = Level.D, logTag = "BaseAdBinderWithCallback")
public abstract class BaseAdBinderWithCallback<T extends BannersAdapter.AdBannerHolder> extends BannerPresenter<T> {

    private static final Log LOG = Log.getLog(BaseAdBinderWithCallback.class);

    static final String STATE_SHOWN = "shown";

    @Nullable
    private final BannerStateListener mStateListener;

    protected BaseAdBinderWithCallback(@NonNull Context context, @NonNull AdvertisingBanner banner,
                                       @NonNull Advertising.Location location, @Nullable BannerStateListener stateListener) {
        super(context, banner, location);
        mStateListener = stateListener;
    }

    /**
     * The ad network of the current provider.
     */
    @Override
    protected String getAdType() {
        return getProvider().getType().name();
    }

    /**
     * What the ad holds, for the logs.
     */
    protected abstract String getDebugInfo();

    protected abstract void requestAd();

    protected abstract boolean isAdLoaded();

    /**
     * Hands the bound view to the SDK, which counts its show and clicks.
     */
    public abstract void registerAdView();

    /**
     * Until the ad is there the holder shows progress.
     */
    @Override
    protected void onBannerBound() {
        T holder = getBanner();
        if (holder == null) {
            return;
        }
        if (isAdLoaded()) {
            holder.stop();
        } else {
            holder.start();
        }
    }

    /**
     * The row is bound before anything was asked for.
     */
    protected void onAdMissing() {
        loadAd();
    }

    protected void loadAd() {
        LOG.d("request " + getAdType());
        requestAd();
    }

    /**
     * The user closed this banner.
     */
    protected boolean isClosed() {
        return getAdvertisingBanner().getCloseTimestamp() > 0;
    }

    /**
     * Any state but "shown" means the banner has no ad to show now.
     */
    protected void reportAdState(String state) {
        LOG.d("state " + state + ": " + getDebugInfo());
        if (mStateListener == null) {
            return;
        }
        if (STATE_SHOWN.equals(state)) {
            mStateListener.onAdShown();
        } else {
            mStateListener.onAdHidden();
        }
    }

    /**
     * The ad is there: the content replaces the progress, hidden if the banner is not shown.
     */
    protected void updateViews() {
        T holder = getBanner();
        if (holder == null) {
            return;
        }
        holder.stop();
        holder.adView.setVisibility(isShown() ? View.VISIBLE : View.INVISIBLE);
    }

    protected void bindAdLabel(@Nullable TextView adLabel, @NonNull T holder) {
        if (adLabel != null) {
            adLabel.setText(getTitleRes());
            adLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The ad came after the row was bound: bind the row again with it and say it shows.
     */
    protected void notifyBannerChanged() {
        T holder = getBanner();
        if (holder != null) {
            bind(holder);
            onBannerChanged(holder);
        }
        reportAdState(STATE_SHOWN);
    }

    @Override
    void prefetch() {
        loadAd();
    }

    protected void releaseAd() {
        clearBanner();
    }

    @Override
    public void onDetached() {
        super.onDetached();
        releaseAd();
    }
}
