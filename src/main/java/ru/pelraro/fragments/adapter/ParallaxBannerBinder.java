/*
 * Presents a parallax image banner. On bind it creates a ParallaxImageBinder, registers it with
 * the visibility tracker for parallax holders and attaches a click listener to the parallax view.
 * A click passes a banner-click TrackAction to the holder's callback and opens the current
 * provider's tracking link in a custom tab. prefetch asks Glide to preload the provider's portrait
 * and landscape images.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import ru.pelraro.mailapp.chrometabs.CustomTabLauncher;
import ru.pelraro.mailbox.content.AdsProvider;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.TrackAction;

public class ParallaxBannerBinder extends BannerPresenter {

	private boolean pipelinesInitialized;
	@Nullable
	private ParallaxImageBinder adImageBinder;

	@Override
	public void onBannerChanged(BannersAdapter.BannerHolder holder) {
		// The holder must be a ParallaxBannerHolder, or the cast throws ClassCastException.
		bindBanner((BannersAdapter.ParallaxBannerHolder) holder);
	}

	ParallaxBannerBinder(@NonNull Context context, @NonNull AdvertisingBanner advertisingBanner, @NonNull Advertising.Location location) {
		super(context, advertisingBanner, location);
	}

	/**
	 * The ad network of the current provider.
	 */
	@Override
	protected String getAdType() {
		return getProvider().getType().name();
	}

	@Override
	protected void onBannerBound() {
		if (!pipelinesInitialized) {
			initImageBinder();
			initClickListener();
			pipelinesInitialized = false;
		}
	}

	public void bindBanner(BannersAdapter.ParallaxBannerHolder adHolder) {
		// The base handling runs first; the image step is skipped until onBannerBound has created
		// the image binder.
		super.onBannerChanged(adHolder);
		if (adImageBinder != null) {
			adImageBinder.bind(adHolder);
		}
	}

	private void initImageBinder() {
		adImageBinder = ParallaxImageBinder.create(getContext(), getAdvertisingBanner());
		getVisibilityTracker().register(BannersAdapter.ParallaxBannerHolder.class, adImageBinder);
	}

	/**
	 * getBanner() must return a non-null ParallaxBannerHolder at this point.
	 */
	private void initClickListener() {
		((BannersAdapter.ParallaxBannerHolder) getBanner()).parallaxView.setOnClickListener(new BannerClickListener());
	}

	@Override
	void prefetch() {
		// With no current provider nothing is preloaded; each orientation's image is preloaded
		// only when it exists.
		AdsProvider provider = getAdvertisingBanner().getCurrentProvider();
		if (provider != null) {
			RequestManager glide = Glide.with(getContext());
			if (provider.getParallaxPortraitImage() != null) {
				glide.load(provider.getParallaxPortraitImage().getUrl()).preload();
			}
			if (provider.getParallaxLandscapeImage() != null) {
				glide.load(provider.getParallaxLandscapeImage().getUrl()).preload();
			}
		}
	}

	@Override
	protected String getDebugInfo() {
		// Reports only whether initialization has run.
		return "ParallaxBannerBinder{" +
				"mPipelinesHasBeenInitialized=" + pipelinesInitialized +
				'}';
	}

	private class BannerClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			BannersAdapter.ParallaxBannerHolder holder = (BannersAdapter.ParallaxBannerHolder) getBanner();
			if (holder != null) {
				// The tracking callback runs before the link opens; with no current provider, only
				// tracking happens.
				holder.callback.accept(holder, new TrackAction(getAdvertisingBanner().getCurrentProvider(), ActionType.ON_BANNER_CLICK));

				AdsProvider provider = getAdvertisingBanner().getCurrentProvider();
				if (provider != null) {
					CustomTabLauncher customTabLauncher = CustomTabLauncher.create(provider.getTrackLink());
					// FLAG_ACTIVITY_NEW_TASK lets the tab start even when the context is not an
					// activity.
					customTabLauncher.withFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					customTabLauncher.open(getContext());
				}
			}
		}
	}

}
