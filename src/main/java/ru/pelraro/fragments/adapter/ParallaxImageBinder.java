/*
 * Loads the parallax image that matches the current orientation from a banner's current provider
 * into a parallax holder with Glide. A progress view shows until the image arrives, then the
 * parallax view fades in. The holder's extras remember the last URL, so a rebind with the same URL
 * and a drawable still set skips reloading. The parallax area's height is a multiple of a
 * mail-list row height, measured once per binder. The close button shows only when the banner
 * allows the alternate close.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.my.mail.R;

import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.content.AdsParallaxImage;
import ru.pelraro.mailbox.content.AdvertisingBanner;

public class ParallaxImageBinder implements BannerBinder {

	private int portraitHeight;
	private int landscapeHeight;
	private Context context;
	private AdvertisingBanner banner;

	@Override
	public void bind(@NonNull BannersAdapter.BannerHolder holder) {
		bindImage((BannersAdapter.ParallaxBannerHolder) holder);
	}

	private ParallaxImageBinder(Context context, AdvertisingBanner banner) {
		this.context = context;
		this.banner = banner;
	}

	public static ParallaxImageBinder create(@NonNull Context context, @NonNull AdvertisingBanner advertisingBanner) {
		return new ParallaxImageBinder(context, advertisingBanner);
	}

	/**
	 * Cancels any pending Glide load for the image view before emptying it.
	 */
	public void clearImage(@NonNull BannersAdapter.ParallaxBannerHolder holder) {
		Glide.with(context).clear(holder.imageView);
		holder.imageView.setImageDrawable(null);
	}

	public void bindImage(@NonNull final BannersAdapter.ParallaxBannerHolder holder) {
		AdsParallaxImage image = getParallaxImage();
		String lastImageUrl = holder.getExtras().getString("last_image_url");
		if (image != null && image.getUrl() != null) {
			// Reloads when the URL changed or the view has no drawable, for example after
			// clearImage. The URL is stored and the placeholder shown before the load starts.
			if (!image.getUrl().equals(lastImageUrl) || holder.imageView.getDrawable() == null) {
				holder.getExtras().putString("last_image_url", image.getUrl());
				showPlaceholder(holder);
				Glide.with(context).load(image.getUrl()).listener(new ImageLoadListener(holder)).into(holder.imageView);
			}
		} else {
			holder.imageView.setImageDrawable(null);
		}
		// Height and close button are recomputed on every bind, even when the image is not
		// reloaded.
		holder.parallaxView.setParallaxHeight(getParallaxHeight(LayoutInflater.from(holder.imageView.getContext())));
		holder.closeButton.setVisibility(getCloseButtonVisibility());
	}

	private int getCloseButtonVisibility() {
		return banner.canBeClosedAlt() ? View.VISIBLE : View.GONE;
	}

	private int getParallaxHeight(LayoutInflater inflater) {
		// Zero means "not measured yet"; both row heights are measured together on the first call.
		if (portraitHeight == 0) {
			portraitHeight = measureLayoutHeight(inflater, R.layout.mail_list_item_snippets_avatars);
			landscapeHeight = measureLayoutHeight(inflater, R.layout.mail_list_item);
		}
		// Chosen by the avatars-and-snippets setting, not by screen orientation. For example, with
		// snippets on, 3 places × a 72 px snippet row gives 216 px; compact mode multiplies the
		// compat place count by the plain row height instead.
		return useCompactLayout() ? banner.getParallaxCompatPlaces() * landscapeHeight : banner.getParallaxPlaces() * portraitHeight;
	}

	private boolean useCompactLayout() {
		return !BaseSettingsActivity.isAvatarsAndSnippetsEnabled(context);
	}

	private int measureLayoutHeight(LayoutInflater inflater, @LayoutRes int res) {
		// Inflated without a parent and measured UNSPECIFIED on both axes, so the result is the
		// layout's natural height.
		View view = inflater.inflate(res, null);
		view.measure(
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		return view.getMeasuredHeight();
	}

	private void showPlaceholder(BannersAdapter.ParallaxBannerHolder holder) {
		holder.progressView.setVisibility(View.VISIBLE);
		holder.parallaxView.setVisibility(View.INVISIBLE);
	}

	/**
	 * Starts the parallax view fully transparent and animates alpha to 1 over 1000 ms.
	 */
	private void showImage(BannersAdapter.ParallaxBannerHolder holder) {
		holder.progressView.setVisibility(View.INVISIBLE);
		holder.parallaxView.setAlpha(0);
		holder.parallaxView.setVisibility(View.VISIBLE);
		holder.parallaxView.animate().alpha(1).setDuration(1000).start();
	}

	@Nullable
	private AdsParallaxImage getParallaxImage() {
		// Portrait picks the portrait image; any other orientation value picks the landscape
		// image.
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			return banner.getCurrentProvider().getParallaxPortraitImage();
		} else {
			return banner.getCurrentProvider().getParallaxLandscapeImage();
		}
	}

	private class ImageLoadListener implements RequestListener {
		private final BannersAdapter.ParallaxBannerHolder holder;

		ImageLoadListener(@NonNull BannersAdapter.ParallaxBannerHolder holder) {
			this.holder = holder;
		}

		@Override
		public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean b) {
			return onImageReady((Drawable) resource, model, target, dataSource, b);
		}

		public boolean onImageReady(Drawable drawable, Object o, Target<Drawable> target, DataSource dataSource, boolean b) {
			showImage(holder);
			// Returning false lets Glide put the drawable into the view itself.
			return false;
		}

		@Override
		public boolean onLoadFailed(@Nullable GlideException e, Object o, Target target, boolean b) {
			return false;
		}
	}
}
