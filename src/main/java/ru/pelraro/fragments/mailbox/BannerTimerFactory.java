/*
 * Creates banner timers started at the current system time, choosing the limit from the banner.
 */
package ru.pelraro.fragments.mailbox;

import android.support.annotation.Nullable;

import ru.pelraro.mailbox.content.AdsProvider;
import ru.pelraro.mailbox.content.AdvertisingBanner;

public class BannerTimerFactory {

    public BannerTimer createForBanner(@Nullable AdvertisingBanner advertisingBanner) {
        BannerTimer timer = new BannerTimer(System.currentTimeMillis());

        // Without a banner the timer keeps the default limit of 5.
        if (advertisingBanner == null) { return timer; }

        AdsProvider provider = advertisingBanner.getCurrentProvider();

        // Only a current provider of type RB_SERVER_CAROUSEL raises the limit to 60. A null
        // provider or any other type keeps 5.
        if (provider != null && provider.getType() == AdsProvider.Type.RB_SERVER_CAROUSEL) {
            timer.setLimit(60);
        }

        return timer;
    }

    public BannerTimer createDefault() {
        BannerTimer timer = new BannerTimer(System.currentTimeMillis());
        // Timers not tied to a banner get a limit of 100.
        timer.setLimit(100);

        return timer;
    }
}
