/*
 * Presents one advertising banner that several ad providers can serve. The constructor builds one
 * BannerPresenter per provider, then advances the banner to a provider whose presenter has
 * call-to-action enabled. From then on, binding, clearing, ad type, interactivity and detach go to
 * the presenter of whichever provider is current. Non-parallax presenters report back through
 * onAdShown and onAdHidden. A hidden ad moves the banner to the next provider; when none is left,
 * the banner ends and an analytics event is sent.
 */
package ru.pelraro.fragments.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.mailbox.content.AdsProvider;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingBanner;

public class ProviderBannerAdapter extends BannerPresenter implements BannerStateListener {

    private BannerStateListener listener;
    private NextBannerListener callback;
    private final Map<AdsProvider, BannerPresenter> binders = new HashMap<>();

    public ProviderBannerAdapter(Context context, @Nullable Activity activity, AdvertisingBanner banner, Advertising.Location location) {
        super(context, banner, location);
        createBinders(context, activity, banner, location);
        // selectProvider calls getCurrentBinder, so the presenters must exist first.
        selectProvider(banner);
    }

    public void setListener(BannerStateListener listener) {
        this.listener = listener;
    }

    public void setCallback(NextBannerListener callback) {
        this.callback = callback;
    }

    @Override
    public void onBannerChanged(BannersAdapter.BannerHolder banner) {
        super.onBannerChanged(banner);
        getCurrentBinder().onBannerChanged(banner);
    }

    // Moves through the providers until one with an enabled call-to-action is found
    private void selectProvider(AdvertisingBanner banner) {
        // With no current provider the banner is advanced once before any check; the loop also
        // stops when moveToNext reports false.
        boolean selected = banner.getCurrentProvider() == null ? banner.moveToNext(): true;

        while (selected && !getCurrentBinder().isCtaEnabled()) {
            selected = banner.moveToNext();
        }
    }

    private void createBinders(Context context, @Nullable Activity activity, AdvertisingBanner banner, Advertising.Location location) {
        for (AdsProvider provider : getAdvertisingBanner().getAdsProviders()) {
            AdsProvider.Type type = provider.getType();
            final BannerPresenter binder;

            // Parallax presenters get neither the activity nor this listener; the others report
            // their state back to this object.
            if (provider.getBannerType() == AdsProvider.BannerType.PARALLAX) {
                binder = type.getBinderFactory().createParallaxBannerBinder(context, banner, location);
            } else {
                binder = type.getBinderFactory().createBannerBinder(
                        context, activity, banner, location, this
                );
            }

            binders.put(provider, binder);
        }
    }

    @Override
    protected void onBannerBound() {
        getCurrentBinder().setShown(isShown());
        getCurrentBinder().bind(getBanner());
    }

    @Override
    protected void clearBanner() {
        // The current presenter clears before the base class resets its own state.
        getCurrentBinder().clearBanner();
        super.clearBanner();
    }

    @Override
    protected String getAdType() {
        return getCurrentBinder().getAdType();
    }

    /**
     * Whether the banner is currently on show, for trackers outside the adapter package.
     */
    public boolean isShowing() {
        return isShown();
    }

    @Override
    public boolean isInteractive() {
        return getCurrentBinder().isInteractive();
    }

    private BannerPresenter getCurrentBinder() {
        AdsProvider provider = getAdvertisingBanner().getCurrentProvider();
        // moveToNext can change the current provider, so each delegated call reaches the presenter
        // current at that moment.
        return binders.get(provider);
    }

    @Override
    public void onDetached() {
        super.onDetached();
        getCurrentBinder().onDetached();
    }

    @Override
    public void onAdShown() {
        // Rebinds only while a holder is attached, but the listener is told the ad loaded either
        // way.
        if (getBanner() != null) {
            getCurrentBinder().setShown(isShown());
            getCurrentBinder().bind(getBanner());
        }
        notifyLoaded();
    }

    @Override
    public void onAdHidden() {
        if (getBanner() != null) {
            clearBanner();
            // When another provider remains, the callback takes over; the listener and the error
            // event are used only once the providers run out.
            if (getAdvertisingBanner().moveToNext()) {
                notifyNextBanner();
            } else {
                notifyFinished();
                reportSpinnerError();
            }
        }
    }

    private void notifyNextBanner() {
        if (callback != null) {
            callback.onNextBanner(this);
        }
    }

    private void notifyLoaded() {
        if (listener != null) {
            listener.onAdShown();
        }
    }

    private void notifyFinished() {
        if (listener != null) {
            listener.onAdHidden();
        }
    }

    @Analytics
    private void reportSpinnerError() {
        final Context context = getContext();
        final Map<String, String> params = new LinkedHashMap<>();
        params.put("position", String.valueOf(getBannerIndex()));

        // The event is sent only when the context is not AnalyticsAware; LinkedHashMap keeps the
        // parameters in insertion order.
        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker.from(context).sendEvent("Ad_Spinner_Error", params);
        }
    }

    @Override
    void onPostBind() {
        getCurrentBinder().onPostBind();
    }

    public interface NextBannerListener {
        void onNextBanner(ProviderBannerAdapter adapter);
    }

}
