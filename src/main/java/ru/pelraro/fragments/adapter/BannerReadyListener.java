/*
 * Callback that receives an AdvertisingBanner through onBannerReady.
 */
package ru.pelraro.fragments.adapter;

import ru.pelraro.mailbox.content.AdvertisingBanner;

interface BannerReadyListener {
    void onBannerReady(AdvertisingBanner banner);
}
