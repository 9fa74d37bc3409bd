/*
 * An ORMLite row describing a parallax ad image by URL, width and height, linked to its provider.
 * Unlike the card classes, its equality, hashing and mapFrom look only at URL and size, not at the
 * id or the provider. So two rows for the same image compare equal even when stored separately.
 */
package ru.pelraro.mailbox.content;

import android.provider.BaseColumns;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Objects;

@DatabaseTable(tableName = AdsParallaxImage.TABLE_NAME)
public class AdsParallaxImage implements BaseColumns, Serializable, EntityMapper<AdsParallaxImage>, Identifier<Integer> {

	public static final String TABLE_NAME = "ads_parallax_image";
	public static final String COL_NAME_URL = "url";
	public static final String COL_NAME_WIDTH = "width";
	public static final String COL_NAME_HEIGHT = "height";
	public static final String COL_NAME_ADS_PROVIDER = "ads_provider";
	/**
	 * Identifier for {@link Serializable} interface
	 */
	private static final long serialVersionUID = -4950367380944277816L;
	/**
	 * ORMLite assigns this on insert. getId boxes it, so setId(null) throws when unboxing.
	 */
	@DatabaseField(columnName = "id", generatedId = true)
	private int mId;
	@DatabaseField(columnName = COL_NAME_URL)
	private String mUrl;
	@DatabaseField(columnName = COL_NAME_WIDTH)
	private int mWidth;
	@DatabaseField(columnName = COL_NAME_HEIGHT)
	private int mHeight;
	/**
	 * foreignAutoRefresh loads the provider row whenever this image is loaded.
	 */
	@DatabaseField(columnName = COL_NAME_ADS_PROVIDER, foreign = true, foreignAutoRefresh = true)
	private AdsProvider mAdsProvider;

	public void setUrl(@Nullable String url) {
		mUrl = url;
	}

	@Nullable
	public String getUrl() {
		return mUrl;
	}

	public void setWidth(int width) {
		mWidth = width;
	}

	public int getWidth() {
		return mWidth;
	}

	public void setHeight(int height) {
		mHeight = height;
	}

	public int getHeight() {
		return mHeight;
	}

	public void setAdsProvider(@NonNull AdsProvider adsProvider) {
		mAdsProvider = adsProvider;
	}

	public AdsProvider getAdsProvider() {
		return mAdsProvider;
	}

	@Override
	public Integer getId() {
		return mId;
	}

	@Override
	public void setId(Integer id) {
		mId = id;
	}

	@Override
	public void mapFrom(AdsParallaxImage source, AdsParallaxImage target) {
		target.mUrl = source.mUrl;
		target.mWidth = source.mWidth;
		target.mHeight = source.mHeight;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		AdsParallaxImage that = (AdsParallaxImage) o;

		if (mWidth != that.mWidth) {
			return false;
		}
		if (mHeight != that.mHeight) {
			return false;
		}
		// Objects.equals treats two null URLs as equal. hashCode uses the same three fields, so
		// equal images hash alike.
		return Objects.equals(mUrl, that.mUrl);
	}

	@Override
	public int hashCode() {
		return Objects.hash(mUrl, mWidth, mHeight);
	}
}
