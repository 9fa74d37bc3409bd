// Stands in for com.my.target.nativeads.banners.NativeAppwallBanner of the myTarget ad SDK, which no
// registry serves: a plain value; the stand-in NativeAppwallAd never hands one out.
package com.my.target.nativeads.banners;

import com.my.target.nativeads.models.ImageData;

public class NativeAppwallBanner {

    private String mId;
    private String mTitle;
    private String mDescription;
    private ImageData mIcon;
    private ImageData mCrossNotifIcon;
    private boolean mItemHighlight;
    private boolean mRequireCategoryHighlight;
    private boolean mSubItem;

    public String getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public ImageData getIcon() {
        return mIcon;
    }

    public ImageData getCrossNotifIcon() {
        return mCrossNotifIcon;
    }

    public boolean isItemHighlight() {
        return mItemHighlight;
    }

    public boolean isRequireCategoryHighlight() {
        return mRequireCategoryHighlight;
    }

    public boolean isSubItem() {
        return mSubItem;
    }
}
