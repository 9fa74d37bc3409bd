/*
 * Fills an ad banner holder with an interacted ad's title, description and call-to-action text,
 * then registers the holder's ad view with the ad together with the views that should react to
 * clicks.
 */
package ru.pelraro.fragments.adapter;

import android.support.annotation.NonNull;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.mailbox.content.InteractedMyTargetAd;

public class MyTargetAdBinder<T extends BannersAdapter.AdBannerHolder> implements BannerBinder {

	private final InteractedMyTargetAd ad;

	public MyTargetAdBinder(InteractedMyTargetAd ad) {
		this.ad = ad;
	}

	@Override
	public void bind(@NonNull BannersAdapter.BannerHolder holder) {
		// Unchecked cast: the holder must be an AdBannerHolder, or bindAdView fails with
		// ClassCastException.
		bindAdView((T) holder);
	}

	public void bindAdView(@NonNull T holder) {
		holder.titleView.setText(ad.getTitle());
		holder.descriptionView.setText(ad.getDescription());
		holder.ctaView.setText(ad.getCtaTitle());

		List<View> clickableViews = getClickableViews(holder);

		ad.registerView(holder.adView, clickableViews);
	}

	@NonNull
	protected List<View> getClickableViews(@NonNull T holder) {
		return new ArrayList<>(Arrays.asList(holder.titleView, holder.descriptionView, holder.ctaView, holder.adView));
	}
}
