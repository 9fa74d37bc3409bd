/*
 * An ORMLite row for an ad card. It links to its provider and its image through foreign columns
 * and holds an eagerly loaded collection of statistics. Cards sort by card id alone, while
 * equality and hashing use the row id, both links, the card id, the statistics and the image, but
 * not the provider. getBanner reaches the banner through the provider, so a card needs a provider
 * before that call.
 */
package ru.pelraro.mailbox.content;

import android.provider.BaseColumns;
import android.support.annotation.NonNull;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

@DatabaseTable(tableName = AdsCard.TABLE_NAME)
public class AdsCard implements BaseColumns, Serializable, Comparable<AdsCard>, EntityMapper<AdsCard>, Identifier<Long>, TrackModel {

    public static final String TABLE_NAME = "ads_card";
    public static final String COL_NAME_ADVERTISING_PROVIDER_ID = "provider_id";
    public static final String COL_NAME_TRACK_LINK = "tracking_link";
    public static final String COL_NAME_DEEP_LINK = "deep_link";
    public static final String COL_NAME_CARD_ID = "card_id";
    public static final String COL_NAME_STATISTIC_COLLECTION = "statistic";
    public static final String COL_NAME_CARD_IMAGES = "card_images";

	/**
	 * {@link AdsCard} class identifier for {@link java.io.Serializable} interface
	 */
	private static final long serialVersionUID = 6109490110057570492L;

	/**
	 * ORMLite fills this in on insert, so a card that has not been saved has id 0.
	 */
	@DatabaseField(columnName = "id", generatedId = true)
	private long _id;

	/**
	 * With foreignAutoRefresh, loading a card also queries the provider row, so getAdsProvider
	 * returns a filled object and not just an id holder.
	 */
	@DatabaseField(columnName = COL_NAME_ADVERTISING_PROVIDER_ID, foreign = true, foreignAutoRefresh = true)
	private AdsProvider mAdsProvider;
	@DatabaseField(columnName = COL_NAME_TRACK_LINK)
	private String mTrackLink;

	@DatabaseField(columnName = COL_NAME_DEEP_LINK)
	private String mDeepLink;

	@DatabaseField(columnName = COL_NAME_CARD_ID)
	private int mCardId;

	/**
	 * eager = true loads the statistics together with the card. The empty list is what a card
	 * built in code starts with before any statistics are set.
	 */
	@ForeignCollectionField(columnName = COL_NAME_STATISTIC_COLLECTION, eager = true)
	private Collection<AdsStatistic> mStatistics = new ArrayList<>();

	@DatabaseField(columnName = COL_NAME_CARD_IMAGES, foreign = true, foreignAutoRefresh = true)
	private AdsCardImage mCardImage;

	public AdsProvider getAdsProvider() {
		return mAdsProvider;
	}

	public void setAdsProvider(@NonNull AdsProvider adsProvider) {
		this.mAdsProvider = adsProvider;
	}

	public String getTrackLink() {
		return mTrackLink;
	}

	public void setTrackLink(String trackLink) {
		mTrackLink = trackLink;
	}

	public String getDeepLink() {
        return mDeepLink;
    }

    public void setDeepLink(String deepLink) {
        this.mDeepLink = deepLink;
    }

	public int getCardId() {
		return mCardId;
	}

	public void setCardId(int cardId) {
		mCardId = cardId;
	}

	@Override
	public Collection<AdsStatistic> getStatistics() {
		return mStatistics;
	}

	public void setStatistics(Collection<AdsStatistic> statistics) {
		mStatistics = statistics;
	}

	public AdsCardImage getCardImages() {
		return mCardImage;
	}

	public void setCardImages(AdsCardImage cardImage) {
		mCardImage = cardImage;
	}

	@Override
	public AdvertisingBanner getBanner() {
		return getAdsProvider().getBanner();
	}

	@Override
	public Long getId() {
		return _id;
	}

	@Override
	public void setId(Long id) {
		this._id = id;
	}

	@Override
	public void mapFrom(AdsCard source, AdsCard target) {
		target._id = source._id;
		target.mTrackLink = source.mTrackLink;
		target.mDeepLink = source.mDeepLink;
		target.mCardId = source.mCardId;
		target.mStatistics = source.mStatistics;
		target.mCardImage = source.mCardImage;
	}

	@Override
	public int compareTo(@NonNull AdsCard o) {
		if (mCardId == o.mCardId) {
			return 0;
		}
		return mCardId < o.mCardId ? -1 : 1;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		AdsCard adsCard = (AdsCard) o;

		// The provider is left out, so cards that differ only in provider are equal.
		if (_id != adsCard._id) {
			return false;
		}
		if (mCardId != adsCard.mCardId) {
			return false;
		}
		if (mTrackLink != null ? !mTrackLink.equals(adsCard.mTrackLink) : adsCard.mTrackLink != null) {
			return false;
		}
		if (mDeepLink != null ? !mDeepLink.equals(adsCard.mDeepLink) : adsCard.mDeepLink != null) {
			return false;
		}
		if (mStatistics != null ? !mStatistics.equals(adsCard.mStatistics) : adsCard.mStatistics != null) {
			return false;
		}
		return mCardImage != null ? mCardImage.equals(adsCard.mCardImage) : adsCard.mCardImage == null;
	}

	@Override
	public int hashCode() {
		// The 64-bit id is folded into an int by XOR-ing its high and low halves. The same fields
		// as in equals are then mixed in with factor 31, so equal cards always hash alike.
		int result = (int) (_id ^ (_id >>> 32));
		result = 31 * result + (mTrackLink != null ? mTrackLink.hashCode() : 0);
		result = 31 * result + (mDeepLink != null ? mDeepLink.hashCode() : 0);
		result = 31 * result + mCardId;
		result = 31 * result + (mStatistics != null ? mStatistics.hashCode() : 0);
		result = 31 * result + (mCardImage != null ? mCardImage.hashCode() : 0);
		return result;
	}
}
