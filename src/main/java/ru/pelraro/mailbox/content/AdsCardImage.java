/*
 * An ORMLite row holding the small, medium and large image URLs of an ad card, linked back to that
 * card through a foreign column. AdsCard stores its own foreign link to this table, so the two
 * links are separate columns and each is set on its own side. Equality, hashing and mapFrom use
 * the row id and the three URLs, never the card.
 */
package ru.pelraro.mailbox.content;

import android.provider.BaseColumns;
import android.support.annotation.NonNull;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = AdsCardImage.TABLE_NAME)
public class AdsCardImage implements BaseColumns, Serializable, EntityMapper<AdsCardImage>, Identifier<Long> {

    public static final String TABLE_NAME = "ads_card_image";
    public static final String COL_NAME_ADS_CARD = "ads_card";
    public static final String COL_NAME_IMAGE_SMALL_SIZE = "image_small_size";
    public static final String COL_NAME_IMAGE_MEDIUM_SIZE = "image_medium_size";
    public static final String COL_NAME_IMAGE_LARGE_SIZE = "image_large_size";

	/**
	 * {@link AdsCardImage} class identifier for {@link java.io.Serializable} interface
	 */
	private static final long serialVersionUID = 2526954071547947828L;

	/**
	 * ORMLite assigns this on insert, and it stays 0 until the row is saved.
	 */
	@DatabaseField(columnName = "id", generatedId = true)
	private long _id;

	/**
	 * foreignAutoRefresh makes loading an image also load the card row it points to.
	 */
	@DatabaseField(columnName = COL_NAME_ADS_CARD, foreign = true, foreignAutoRefresh = true)
	private AdsCard mAdsCard;
	@DatabaseField(columnName = COL_NAME_IMAGE_SMALL_SIZE)
	private String mImageSmallSize;
	@DatabaseField(columnName = COL_NAME_IMAGE_MEDIUM_SIZE)
	private String mImageMediumSize;
	@DatabaseField(columnName = COL_NAME_IMAGE_LARGE_SIZE)
	private String mImageLargeSize;

	public AdsCard getAdsCard() {
		return mAdsCard;
	}

	public void setAdsCard(@NonNull AdsCard adsCard) {
		this.mAdsCard = adsCard;
	}

	public String getImageSmallSize() {
		return mImageSmallSize;
	}

	public void setImageSmallSize(String imageSmallSize) {
		mImageSmallSize = imageSmallSize;
	}

	public String getImageMediumSize() {
		return mImageMediumSize;
	}

	public void setImageMediumSize(String imageMediumSize) {
		mImageMediumSize = imageMediumSize;
	}

	public String getImageLargeSize() {
		return mImageLargeSize;
	}

	public void setImageLargeSize(String imageLargeSize) {
		mImageLargeSize = imageLargeSize;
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
	public void mapFrom(AdsCardImage source, AdsCardImage target) {
		target._id = source._id;
		target.mImageSmallSize = source.mImageSmallSize;
		target.mImageMediumSize = source.mImageMediumSize;
		target.mImageLargeSize = source.mImageLargeSize;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		AdsCardImage that = (AdsCardImage) o;

		if (_id != that._id) {
			return false;
		}
		if (mImageSmallSize != null ? !mImageSmallSize.equals(that.mImageSmallSize) : that.mImageSmallSize != null) {
			return false;
		}
		if (mImageMediumSize != null ? !mImageMediumSize.equals(that.mImageMediumSize) : that.mImageMediumSize != null) {
			return false;
		}
		return mImageLargeSize != null ? mImageLargeSize.equals(that.mImageLargeSize) : that.mImageLargeSize == null;
	}

	@Override
	public int hashCode() {
		// Example: id 1 with all three URLs null gives 1, then 31, then 961, then 29791.
		int result = (int) (_id ^ (_id >>> 32));
		result = 31 * result + (mImageSmallSize != null ? mImageSmallSize.hashCode() : 0);
		result = 31 * result + (mImageMediumSize != null ? mImageMediumSize.hashCode() : 0);
		result = 31 * result + (mImageLargeSize != null ? mImageLargeSize.hashCode() : 0);
		return result;
	}
}
