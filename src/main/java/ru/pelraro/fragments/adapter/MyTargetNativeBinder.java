/*
 * Loads a myTarget native ad for one banner slot and binds it to whichever holder type the slot
 * uses. requestAd creates the NativeAd and starts loading, and prefetch calls loadAd only while no
 * NativeAd exists. Results return through WeakAdListener, which treats a load without a banner as
 * an error. On success the binder sets adLoaded, registers decorators on the stats helper and
 * binders on the visibility tracker for each holder class, and asks for a rebind. onBannerBound
 * then binds content, reports failure or handles a missing ad, depending on the state at that
 * point.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.my.target.core.facades.b;
import com.my.target.nativeads.NativeAd;
import com.my.target.nativeads.banners.NativePromoBanner;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.fragments.adapter.decor.AdBannerDecorator;
import ru.pelraro.fragments.adapter.decor.CheckboxBannerDecorator;
import ru.pelraro.fragments.adapter.decor.ImageBannerDecorator;
import ru.pelraro.fragments.adapter.decor.LabelBannerDecorator;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.MyTargetAdImpl;

public class MyTargetNativeBinder extends BaseAdBinderWithCallback<BannersAdapter.AdBannerHolder> {

	/**
	 * Created once in the constructor and reused for every request this binder makes.
	 */
	private final WeakAdListener listener;
	private boolean adLoaded;
	private boolean adFailed;
	/**
	 * Null until requestAd runs; isAdMissing uses that null to decide whether to load.
	 */
	private NativeAd nativeAd;

	protected MyTargetNativeBinder(Context context, AdvertisingBanner banner, Advertising.Location location,
								   BannerStateListener stateListener) {
		super(context, banner, location, stateListener);
		listener = new WeakAdListener(this);
	}

	@Override
	protected String getDebugInfo() {
		// Gives "ads_not_found" both before any request and while the ad has no banner yet.
		if (nativeAd != null) {
			NativePromoBanner banner = nativeAd.getBanner();
			if (banner != null) {
				return buildBannerInfo(banner);
			}
		}
		return "ads_not_found";
	}

	@NonNull
	private String buildBannerInfo(NativePromoBanner banner) {
		// A null icon or image prints as "null" in the text instead of throwing.
		return "placementId: " + getPlacementId() +
				"\ntitle: " + banner.getTitle() +
				"\nbody: " + banner.getDescription() +
				"\nbtnTitle: " + banner.getCtaText() +
				"\niconUrl: " + (banner.getIcon() == null ? null : banner.getIcon().getUrl()) +
				"\nimageUrl: " + (banner.getImage() == null ? null : banner.getImage().getUrl()) +
				"\nsubcategory: " + banner.getSubcategory() +
				"\nrating: " + banner.getRating();
	}

	@Override
	protected void onBannerBound() {
		super.onBannerBound();
		// The missing check comes first, so a slot that was never requested triggers onAdMissing.
		// A loaded ad binds only while it is not closed; a loaded but closed slot binds nothing
		// unless adFailed is also set.
		if (isAdMissing()) {
			onAdMissing();
		} else if (isAdLoaded() && !isClosed()) {
			bindContent();
		} else if (isAdFailed()) {
			reportAdState("failed");
		}
	}

	private void bindContent() {
		// With no holder attached, nothing is bound and no stat is sent.
		if (getBanner() != null) {
			bindAdLabel(getBanner().adLabel, getBanner());
			getBanner().reset();
			updateViews();
			// The clickable area and the ad view accept input only while the binder reports the ad
			// as shown.
			getBanner().clickableArea.setEnabled(isShown());
			getBanner().adView.setEnabled(isShown());
			// Reports the provider type, the placement and the labels gathered from null ad
			// fields.
			sendBadAdViewStat(getBanner(), getProvider().getType().name(), collectAdTextFields(), getPlacementId());
			// Registration is repeated on every bind, so a holder attached after the ad loaded
			// still gets its decorators and binders.
			if (nativeAd != null) {
				registerViewBinders(nativeAd);
				registerAdBinders(nativeAd);
			}
		}
	}

	/**
	 * Passes each banner field with a label to addIfNull and joins the collected labels with
	 * commas; with no ad or no banner, every value passed is null.
	 */
	private String collectAdTextFields() {
		ArrayList<String> list = new ArrayList<>();
		NativePromoBanner banner = nativeAd == null ? null : nativeAd.getBanner();
		addIfNull(list, banner == null ? null : banner.getTitle(), "title");
		addIfNull(list, banner == null ? null : banner.getDescription(), "snippet");
		addIfNull(list, banner == null ? null : banner.getCtaText(), "btnTitle");
		addIfNull(list, banner == null ? null : banner.getIcon(), "icon");
		return TextUtils.join(",", list);
	}

	private String getPlacementId() {
		return getProvider().getPlacementId();
	}

	@Override
	void prefetch() {
		if (isAdMissing()) {
			loadAd();
		}
	}

	private boolean isAdMissing() {
		return nativeAd == null;
	}

	private boolean isAdFailed() {
		return adFailed;
	}

	@Override
	protected void releaseAd() {
		// Detaches the ad from its registered view before the base release runs.
		if (nativeAd != null) {
			nativeAd.unregisterView();
		}
		super.releaseAd();
	}

	@Override
	@Analytics
	protected void requestAd() {
		// The placement id must parse as an int, or NumberFormatException is thrown before any
		// request. Each call replaces nativeAd with a new instance.
		nativeAd = new NativeAd(Integer.parseInt(getPlacementId()), getContext().getApplicationContext());
		// The listener is set before load() so that load callbacks reach this binder.
		nativeAd.setListener(listener);
		nativeAd.load();
		Context context = getContext();
		Map<String, String> params = new LinkedHashMap<>();
		params.put("position", String.valueOf(getBannerIndex()));
		params.put("mediation", String.valueOf(getMediationPosition()));
		if (!(context instanceof AnalyticsAware)) {
			AnalyticsTracker.from(context).logEvent("Ad_MT_Request_Event", params);
		}
	}

	@Override
	protected boolean isAdLoaded() {
		return adLoaded;
	}

	@Override
	public void registerAdView() {
		final BannersAdapter.AdBannerHolder holder = getBanner();
		// Registers only when the ad has loaded, a holder is attached and the ad object exists.
		if (isAdLoaded() && holder != null && nativeAd != null) {
			nativeAd.registerView(holder.adView);
		}
	}

	@Analytics
	private void onAdError(String reason, NativeAd nativeAd) {
		// The failure flag stays set, so later binds keep reporting "failed".
		adFailed = true;
		// After reporting "failed", logs a receive event with status "error" and the reason as
		// error_code.
		reportAdState("failed");
		Context context = getContext();
		Map<String, String> params = new LinkedHashMap<>();
		params.put("status", String.valueOf("error"));
		params.put("position", String.valueOf(getBannerIndex()));
		params.put("mediation", String.valueOf(getMediationPosition()));
		params.put("error_code", String.valueOf(reason));
		if (!(context instanceof AnalyticsAware)) {
			AnalyticsTracker.from(context).logEvent("Ad_MT_Receive_Event", params);
		}
	}

	@Analytics
	private void onAdLoaded(NativeAd nativeAd) {
		// When a holder is attached, registers the decorators and binders and calls
		// notifyBannerChanged to trigger a rebind; otherwise registration waits for bindContent.
		adLoaded = true;
		if (getBanner() != null) {
			registerViewBinders(nativeAd);
			registerAdBinders(nativeAd);
			notifyBannerChanged();
		}
		Context context = getContext();
		Map<String, String> params = new LinkedHashMap<>();
		params.put("status", String.valueOf("ok"));
		params.put("position", String.valueOf(getBannerIndex()));
		params.put("mediation", String.valueOf(getMediationPosition()));
		if (!(context instanceof AnalyticsAware)) {
			AnalyticsTracker.from(context).logEvent("Ad_MT_Receive_Event", params);
		}
	}

	/**
	 * Reached only once adLoaded is set, which handleLoad allows only for a non-null banner, so
	 * getBanner() here is not null. The icon URL is null when the banner has no icon.
	 */
	private void registerViewBinders(NativeAd nativeAd) {
		NativePromoBanner banner = nativeAd.getBanner();
		String iconUrl = banner.getIcon() != null ? banner.getIcon().getUrl() : null;
		getStatsHelper()
				.register(BannersAdapter.AdBannerHolder.class, AdBannerDecorator.create(getAdvertisingBanner(), getContext())
						.withBackgroundRes(getBackgroundRes())
						.withButtonBackgroundRes(getButtonBackgroundRes()))
				.register(BannersAdapter.CheckboxBannerHolder.class, CheckboxBannerDecorator.create(getAdvertisingBanner())
						.withIconUrl(iconUrl))
				.register(BannersAdapter.LabelBannerHolder.class, LabelBannerDecorator.create(getAdvertisingBanner()))
				.register(BannersAdapter.ImageBannerHolder.class, ImageBannerDecorator.create(getAdvertisingBanner(),
						getContext()));
	}

	/**
	 * Wraps the ad once and registers one binder per holder class: the ad view binder, clickable
	 * views for checkbox holders, a titled button for label holders and an interacted binder for
	 * big holders.
	 */
	private void registerAdBinders(NativeAd nativeAd) {
		MyTargetAdImpl impl = MyTargetAdImpl.from(nativeAd);
		getVisibilityTracker()
				.register(BannersAdapter.AdBannerHolder.class, new MyTargetAdBinder<>(impl))
				.register(BannersAdapter.CheckboxBannerHolder.class, new BannerClickableViews(impl))
				.register(BannersAdapter.LabelBannerHolder.class, ButtonBinder.create()
						.withText(getTitleRes()))
				.register(BannersAdapter.BigBannerHolder.class, InteractedBannerBinder.create(impl));
	}

	private void onAdReady(NativeAd nativeAd) {
	}

	// Holds the binder weakly so that a pending ad request does not keep it alive.
	private static class WeakAdListener implements NativeAd.NativeAdListener {
		private final WeakReference<MyTargetNativeBinder> ownerRef;

		WeakAdListener(MyTargetNativeBinder binder) {
			ownerRef = new WeakReference<>(binder);
		}

		@Override
		public void onLoad(b ad) {
			handleLoad((NativeAd) ad);
		}

		public void handleLoad(NativeAd nativeAd) {
			// Returns silently once the binder has been collected, so late callbacks touch
			// nothing.
			MyTargetNativeBinder owner = ownerRef.get();
			if (owner == null) {
				return;
			}

			// A load without a banner goes down the error path with "banner_is_null", so adLoaded
			// stays false.
			if (nativeAd.getBanner() == null) {
				owner.onAdError("banner_is_null", nativeAd);
				return;
			}
			owner.onAdLoaded(nativeAd);
		}

		@Override
		public void onNoAd(String reason, b ad) {
			handleNoAd(reason, (NativeAd) ad);
		}

		public void handleNoAd(String reason, NativeAd nativeAd) {
			MyTargetNativeBinder owner = ownerRef.get();
			if (owner == null) {
				return;
			}
			owner.onAdError(reason, nativeAd);
		}

		@Override
		public void onClick(b ad) {
			handleClick((NativeAd) ad);
		}

		public void handleClick(NativeAd nativeAd) {
			MyTargetNativeBinder owner = ownerRef.get();
			if (owner == null) {
				return;
			}
			owner.onAdReady(nativeAd);
		}
	}
}
