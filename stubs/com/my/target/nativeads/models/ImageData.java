// Stands in for com.my.target.nativeads.models.ImageData of the myTarget ad SDK, which no registry
// serves: an image reference with its URL and, once loaded, its bitmap.
package com.my.target.nativeads.models;

import android.graphics.Bitmap;

public class ImageData {

    private final String mUrl;
    private Bitmap mBitmap;

    public ImageData(String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }
}
