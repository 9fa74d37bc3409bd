// Stands in for com.my.target.nativeads.banners.NativePromoBanner of the myTarget ad SDK, which no
// registry serves: the texts, images and rating of one native ad.
package com.my.target.nativeads.banners;

import com.my.target.nativeads.models.ImageData;

public class NativePromoBanner {

    private String mTitle;
    private String mDescription;
    private String mCtaText;
    private ImageData mIcon;
    private ImageData mImage;
    private String mSubcategory;
    private float mRating = -1f;

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getCtaText() {
        return mCtaText;
    }

    public ImageData getIcon() {
        return mIcon;
    }

    public ImageData getImage() {
        return mImage;
    }

    public String getSubcategory() {
        return mSubcategory;
    }

    public float getRating() {
        return mRating;
    }
}
