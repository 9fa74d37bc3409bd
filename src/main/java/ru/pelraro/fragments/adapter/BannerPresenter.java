/*
 * Base for presenters that show one advertising banner in a row holder. bind takes a holder in a
 * fixed order: it forgets any holder bound before, puts the banner data on the new holder, lets
 * the subclass fill it in through onBannerBound, then hands the holder to a stats helper and a
 * visibility tracker. Subclasses supply the ad type and may override the title, backgrounds,
 * interactivity and call-to-action hooks. releaseHolder and clearBanner drop the holder again. The
 * presenter also reports where its banner sits among its sibling banners and which provider and
 * mediation position are current, and it can send an analytics event for an ad view that lacks a
 * resource.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.my.mail.R;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.analytics.AnalyticsEvaluator;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.fragments.adapter.stats.StatsHelper;
import ru.pelraro.mailbox.content.AdsProvider;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingBanner;

public abstract class BannerPresenter<T extends BannersAdapter.BannerHolder> {
    @NonNull
    private final Context context;
    @NonNull
    private final AdvertisingBanner advertisingBanner;
    @NonNull
    private Advertising.Location location;
    /**
     * Starts true; only setShown and isShown touch it.
     */
    private boolean shown = true;
    private T banner;
    private StatsHelper statsHelper = new StatsHelper();
    private BannerBinderRegistry visibilityTracker = new BannerBinderRegistry();

    protected BannerPresenter(@NonNull Context context, @NonNull AdvertisingBanner advertisingBanner, @NonNull Advertising.Location location) {
        // The application context is kept, not the one passed in, so the presenter holds no
        // activity.
        this.context = context.getApplicationContext();
        this.advertisingBanner = advertisingBanner;
        this.location = location;
    }

    protected abstract String getAdType();

    @StringRes
    protected int getTitleRes() {
        return R.string.advertising;
    }

    protected abstract void onBannerBound();

    void onPostBind() {
    }

    public boolean isInteractive() {
        return true;
    }

    protected boolean isCtaEnabled() {
        return true;
    }

    @DrawableRes
    protected int getBackgroundRes() {
        return R.drawable.selectable_item_bg_border;
    }

    @DrawableRes
    protected int getButtonBackgroundRes() {
        return R.drawable.banner_button_bg;
    }

    public void bind(T banner) {
        // A holder bound before goes through clearBanner first, so a subclass override of
        // clearBanner runs before the new holder replaces it.
        if (this.banner != null) {
            clearBanner();
        }
        this.banner = banner;
        // The data is put on the holder before onBannerBound, so the subclass finds it there.
        banner.banner = advertisingBanner;
        onBannerBound();
        // Stats and visibility see the holder only after the subclass has filled it in.
        statsHelper.dispatch(banner);
        visibilityTracker.dispatch(banner);
    }

    public T getBanner() {
        return banner;
    }

    protected StatsHelper getStatsHelper() {
        return statsHelper;
    }

    protected BannerBinderRegistry getVisibilityTracker() {
        return visibilityTracker;
    }

    /**
     * The ad view is only moved when it is not already in the container; a view with no parent is
     * added directly.
     */
    protected final void attachView(ViewGroup adContainer, BannersAdapter.AdBannerHolder banner) {
        ViewGroup parent = (ViewGroup) banner.adView.getParent();
        if (parent != adContainer) {
            if (parent != null) {
                parent.removeView(banner.adView);
            }
            adContainer.addView(banner.adView);
        }
    }

    /**
     * Clears the seven asset view links of the native ad view; a holder without a native ad view
     * is left as it is.
     */
    protected void resetViews(BannersAdapter.AdBannerHolder banner) {
        if (banner.nativeAdView != null) {
            banner.nativeAdView.setImageView(null);
            banner.nativeAdView.setHeadlineView(null);
            banner.nativeAdView.setBodyView(null);
            banner.nativeAdView.setCallToActionView(null);
            banner.nativeAdView.setIconView(null);
            banner.nativeAdView.setStoreView(null);
            banner.nativeAdView.setStarRatingView(null);
        }
    }

    public void onDetached() {
    }

    /**
     * The adapter lets go of a holder: the presenter forgets it if it is the one bound.
     */
    public void releaseHolder(T holder) {
        // Only the holder that is currently bound is released. A different holder, or null while
        // nothing is bound, leaves the state alone.
        if (banner != null && banner == holder) {
            clearBanner();
        }
    }

    /**
     * Asks for the ad before its row comes into sight; presenters that load nothing do nothing.
     */
    void prefetch() {
    }

    /**
     * What the presenter holds, for the logs.
     */
    protected String getDebugInfo() {
        return getClass().getSimpleName();
    }

    protected void clearBanner() {
        banner = null;
    }

    @NonNull
    public Context getContext() {
        return context;
    }

    public void onBannerChanged(T banner) {

    }

    @NonNull
    public AdvertisingBanner getAdvertisingBanner() {
        return advertisingBanner;
    }

    public int getBannerIndex() {
        int index = 0;
        // Walks the sibling banners in order and returns the index of the first one equal to this
        // banner. For example, a match at the third entry gives 2. It returns -1 when no banner
        // matches, and with equal duplicates the earliest one wins.
        for (AdvertisingBanner advertisingBanner : this.advertisingBanner.getBannersContent().getBanners()) {
            if (advertisingBanner.equals(this.advertisingBanner)) {
                return index;
            }
            index++;
        }
        return -1;
    }

    public int getMediationPosition() {
        return advertisingBanner.getCurrentMediationPosition();
    }

    @NonNull
    public Advertising.Location getLocation() {
        return location;
    }

    void setShown(boolean shown) {
        this.shown = shown;
    }

    boolean isShown() {
        return shown;
    }

    AdsProvider getProvider() {
        return advertisingBanner.getCurrentProvider();
    }

    @Analytics
    void sendBadAdViewStat(BannersAdapter.AdBannerHolder holder, String provider, String missingResource, String placement) {
        Context context = getContext();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("RB_ID", String.valueOf("34314"));
        params.put("Ad_Provider", String.valueOf(provider));
        // The checker passes missingResource through unchanged and records whether it was null or
        // empty. The event is sent only when a resource name is present and the stored application
        // context is not AnalyticsAware.
        EmptyStringChecker checker = new EmptyStringChecker();
        params.put("Missing_Resource", String.valueOf(checker.checkEmpty(missingResource)));
        boolean missing = checker.isEmpty();
        params.put("PlacementID", String.valueOf(placement));
        if (!(context instanceof AnalyticsAware) && !missing) {
            AnalyticsTracker.from(context).sendEvent("Bad_Ad_View", params);
        }
    }

    <T> void addIfNull(List<String> missingResources, T checkedObject, String nameOfObject) {
        if (checkedObject == null) {
            missingResources.add(nameOfObject);
        }
    }

    /**
     * Keeps whether the last string it checked was null or of zero length. evaluate casts its
     * argument to String, so any other type throws ClassCastException.
     */
    static class EmptyStringChecker implements AnalyticsEvaluator {
        private boolean empty;

        @Override
        public String evaluate(Object value) {
            String string = (String) value;
            return checkEmpty(string);
        }

        public String checkEmpty(String emptyString) {
            empty = TextUtils.isEmpty(emptyString);
            return emptyString;
        }

        public boolean isEmpty() {
            return empty;
        }
    }
}
