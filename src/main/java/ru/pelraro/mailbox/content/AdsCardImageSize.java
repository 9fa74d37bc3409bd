/*
 * Maps each of three image sizes to a pixel width and to the AdsCardImage getter that returns the
 * URL for that size. The constants are declared largest first, so ordinal order runs 600, 300,
 * 150.
 */
package ru.pelraro.mailbox.content;

import android.support.annotation.NonNull;

public enum  AdsCardImageSize {

	LARGE(600) {
		@Override
		public String getImageUrl(@NonNull AdsCardImage adsCardImage) {
			return adsCardImage.getImageLargeSize();
		}
	},
	MEDIUM(300) {
		@Override
		public String getImageUrl(@NonNull AdsCardImage adsCardImage) {
			return adsCardImage.getImageMediumSize();
		}
	},
	SMALL(150) {
		@Override
		public String getImageUrl(@NonNull AdsCardImage adsCardImage) {
			return adsCardImage.getImageSmallSize();
		}
	};

	private final int mPixelSize;

	AdsCardImageSize(int pixelSize) {
		mPixelSize = pixelSize;
	}

	public  int getPixelSize() {
		return mPixelSize;
	}

	public abstract String getImageUrl(@NonNull AdsCardImage adsCardImage);
}
