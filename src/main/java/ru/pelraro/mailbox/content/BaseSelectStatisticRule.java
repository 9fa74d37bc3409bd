/*
 * Selects the tracking URLs for one action type from banner content and turns them into
 * AdvertisingUrl objects. apply asks the subclass's getStatistic for URL strings and passes them
 * to an AdvertisingFactory. The banner and card actions walk banners and providers and keep only
 * the models whose ids are in the tracked set. The error rules return URLs only under their own
 * condition: a matching banner id, or a message count below the injection minimum.
 */
package ru.pelraro.mailbox.content;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class BaseSelectStatisticRule implements SelectStatisticRule<AdvertisingUrl, BannersContent> {
	/**
	 * The action type that every subclass uses to filter tracking URLs.
	 */
	protected AdsStatistic.ActionType mActionType;

	public BaseSelectStatisticRule(AdsStatistic.ActionType actionType) {
		mActionType = actionType;
	}

	@Override
	public Collection<AdvertisingUrl> apply(BannersContent bannersContent) {
		AdvertisingFactory factory = new AdvertisingFactory();
		// Converts the URL strings that the subclass picks, which may be an empty array, into URL
		// objects.
		return factory.createCollection(getStatistic(bannersContent));
	}

	protected abstract String[] getStatistic(BannersContent bannersContent);

	public AdsStatistic.ActionType getActionType() {
		return mActionType;
	}

	@NonNull
	private static String[] getUrlsArray(List<String> urls) {
		return urls.toArray(new String[urls.size()]);
	}

	public static class BannersAction extends BaseBannerAction {

		public BannersAction(Collection<Long> trackModelsId, AdsStatistic.ActionType actionType) {
			super(trackModelsId, actionType);
		}

		@Override
		protected String[] getStatistic(BannersContent bannersContent) {
			// Iterates over a copy of the banner list rather than the content's own list.
			List<AdvertisingBanner> banners = new ArrayList<>(bannersContent.getBanners());
			// A LinkedHashSet drops repeated URLs but keeps first-seen order, so a URL found in
			// both provider and banner statistics is sent once.
			Set<String> urls = new LinkedHashSet<>();
			AdvertisingFactory factory = new AdvertisingFactory();
			for (AdvertisingBanner banner : banners) {
				List<AdsProvider> providers = banner.getAdsProviders();
				for (AdsProvider adsProvider : providers) {
					// For each tracked provider, its URLs are added, then the banner's own URLs; a
					// banner with two tracked providers adds its URLs twice, but the set keeps one
					// copy.
					if (hasToTrackModelsIds(adsProvider)) {
						addStatisticsForSending(urls, factory, adsProvider);
						List<AdsStatistic> statistics = banner.getStatistics();
						urls.addAll(getUrlsByType(factory, statistics));
					}
				}
			}
			return urls.toArray(new String[urls.size()]);
		}
	}

	public static class CardsAction extends BaseBannerAction {

		public CardsAction(Collection<Long> trackModelsId, AdsStatistic.ActionType actionType) {
			super(trackModelsId, actionType);
		}

		@Override
		protected String[] getStatistic(BannersContent bannersContent) {
			List<AdvertisingBanner> banners = new ArrayList<>(bannersContent.getBanners());
			Set<String> urls = new LinkedHashSet<>();
			AdvertisingFactory factory = new AdvertisingFactory();
			for (AdvertisingBanner banner : banners) {
				List<AdsProvider> providers = banner.getAdsProviders();
				for (AdsProvider adsProvider : providers) {
					List<AdsCard> cards = adsProvider.getCards();
					for (AdsCard card : cards) {
						// Unlike BannersAction, this matches card ids and never adds the
						// banner-level or provider-level statistics.
						if (hasToTrackModelsIds(card)) {
							addStatisticsForSending(urls, factory, card);
						}
					}
				}
			}
			return urls.toArray(new String[urls.size()]);
		}
	}

	public static class ExternalProviderError extends BaseSelectStatisticRule {

		private final long mBannerId;

		public ExternalProviderError(long bannerId) {
			super(AdsStatistic.ActionType.EXTERNAL_PROVIDER_ERROR);
			mBannerId = bannerId;
		}

		@Override
		protected String[] getStatistic(BannersContent bannersContent) {
			// Compares the content id as a primitive long; for any other banner the rule yields no
			// URLs.
			if (bannersContent.getId().longValue() == mBannerId) {
				AdvertisingFactory advertisingFactory = new AdvertisingFactory();
				Collection<AdsStatistic> statistics = bannersContent.getStatistics();
				return getUrlsArray(advertisingFactory.getTrackingUrlsByType(statistics, mActionType));
			} else {
				return new String[]{};
			}
		}
	}

	public static class InjectFail extends BaseSelectStatisticRule {

		private final int mMailMessagesCount;

		public InjectFail(int mailMessagesCount) {
			super(AdsStatistic.ActionType.INJECT_MIN_LETTER_ERROR);
			mMailMessagesCount = mailMessagesCount;
		}

		@Override
		protected String[] getStatistic(BannersContent bannersContent) {
			Collection<AdsStatistic> statistics = bannersContent.getStatistics();
			AdvertisingFactory advertisingFactory = new AdvertisingFactory();
			final List<String> urls = advertisingFactory.getTrackingUrlsByType(statistics, mActionType);
			// Example: 3 messages with a minimum of 5 returns the URLs, while 5 messages with a
			// minimum of 5 returns an empty array.
			boolean canAdd = mMailMessagesCount < bannersContent.getSettings().getLetterInjectionMin();
			return canAdd ? getUrlsArray(urls) : new String[]{};
		}
	}

	abstract static class BaseBannerAction extends BaseSelectStatisticRule {

		/**
		 * Ids of the models to report on; a provider or card is matched by membership in this
		 * collection.
		 */
		final Collection<Long> mTrackModelsIds;

		BaseBannerAction(Collection<Long> trackModelsId, AdsStatistic.ActionType actionType) {
			super(actionType);
			mTrackModelsIds = trackModelsId;
		}

		List<String> getUrlsByType(AdvertisingFactory factory, Collection<AdsStatistic> statistics) {
			return factory.getTrackingUrlsByType(statistics, mActionType);
		}

		boolean hasToTrackModelsIds(TrackModel trackModel) {
			return mTrackModelsIds.contains(trackModel.getId());
		}

		void addStatisticsForSending(Set<String> urls, AdvertisingFactory factory, TrackModel trackModel) {
			Collection<AdsStatistic> statistics = trackModel.getStatistics();
			urls.addAll(getUrlsByType(factory, statistics));
		}
	}
}
