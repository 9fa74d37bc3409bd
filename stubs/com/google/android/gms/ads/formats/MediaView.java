// Stands in for com.google.android.gms.ads.formats.MediaView of the Google Mobile Ads SDK, which no
// registry here serves: a plain frame that never shows ad media.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {

    public MediaView(Context context) {
        super(context);
    }

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
