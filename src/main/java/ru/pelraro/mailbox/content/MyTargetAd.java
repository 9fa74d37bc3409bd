package ru.pelraro.mailbox.content;

import ru.pelraro.util.bitmapfun.upgrade.ImageLoadCallback;

/**
 * The content of a myTarget native ad as the banner binders show it.
 */
public interface MyTargetAd {

    String getTitle();

    String getDescription();

    String getIconUrl();

    String getImageUrl();

    /**
     * A negative rating means the ad has none.
     */
    float getRating();

    /**
     * Told how the ad's images loaded.
     */
    ImageLoadCallback getAvatarDownloader();
}
