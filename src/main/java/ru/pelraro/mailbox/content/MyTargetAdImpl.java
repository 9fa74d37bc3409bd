/*
 * Adapts a myTarget NativeAd to the app's ad interface: each getter reads the ad's current banner
 * and returns null, or -1 for the rating, when there is none, and registerView passes the views
 * straight to the ad.
 */
package ru.pelraro.mailbox.content;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.my.target.nativeads.NativeAd;
import com.my.target.nativeads.banners.NativePromoBanner;
import com.my.target.nativeads.models.ImageData;

import java.util.List;

import ru.pelraro.util.bitmapfun.upgrade.ImageLoadCallback;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * A loaded myTarget native ad seen through the binders' interface; an ad without a banner has no
 * texts and no rating.
 */
@LogConfig(logLevel = Level.D, logTag = "MyTargetAdImpl")
public class MyTargetAdImpl implements InteractedMyTargetAd {

    private static final Log LOG = Log.getLog(MyTargetAdImpl.class);

    private final NativeAd mNativeAd;

    /**
     * Private; instances come only from from(), which takes the ad as is.
     */
    private MyTargetAdImpl(NativeAd nativeAd) {
        mNativeAd = nativeAd;
    }

    public static MyTargetAdImpl from(@NonNull NativeAd nativeAd) {
        return new MyTargetAdImpl(nativeAd);
    }

    @Nullable
    private NativePromoBanner banner() {
        // Fetched anew on each call, so a getter reads it twice: once for the null check and once
        // for the value.
        return mNativeAd.getBanner();
    }

    @Nullable
    private static String urlOf(@Nullable ImageData image) {
        // A null image gives a null url, so a banner without icon or image yields null for that
        // url.
        return image == null ? null : image.getUrl();
    }

    @Override
    public String getTitle() {
        return banner() == null ? null : banner().getTitle();
    }

    @Override
    public String getDescription() {
        return banner() == null ? null : banner().getDescription();
    }

    @Override
    public String getCtaTitle() {
        return banner() == null ? null : banner().getCtaText();
    }

    @Override
    public String getIconUrl() {
        return banner() == null ? null : urlOf(banner().getIcon());
    }

    @Override
    public String getImageUrl() {
        return banner() == null ? null : urlOf(banner().getImage());
    }

    @Override
    public float getRating() {
        // -1 meets the interface's rule that a negative rating means none.
        return banner() == null ? -1f : banner().getRating();
    }

    @Override
    public ImageLoadCallback getAvatarDownloader() {
        // A new callback on each call; a loaded image needs no action and a failed one is only
        // logged at debug level.
        return new ImageLoadCallback() {
            @Override
            public void onImageLoaded(String url) {
            }

            @Override
            public void onImageLoadFailed(String url) {
                LOG.d("ad image not loaded: " + url);
            }
        };
    }

    @Override
    public void registerView(View adView, List<View> clickableViews) {
        mNativeAd.registerView(adView, clickableViews);
    }
}
