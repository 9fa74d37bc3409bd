// Stands in for com.google.android.gms.ads.doubleclick.PublisherAdView of the Google Mobile Ads SDK,
// which no registry here serves: an empty frame that is never filled with an ad; pause and resume
// are accepted and do nothing.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.widget.FrameLayout;

public class PublisherAdView extends FrameLayout {

    public PublisherAdView(Context context) {
        super(context);
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
