/*
 * Supplies the click listener for a given advertising banner's view.
 */
package ru.pelraro.fragments.mailbox;

import android.view.View;

import ru.pelraro.mailbox.content.AdvertisingBanner;

public interface BannerClickListenerProvider {
    View.OnClickListener getClickListener(AdvertisingBanner banner);
}
