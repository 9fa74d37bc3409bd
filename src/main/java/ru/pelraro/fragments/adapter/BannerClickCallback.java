/*
 * Receives the advertising banner that was clicked, so the click can be handled outside the view.
 */
package ru.pelraro.fragments.adapter;

import ru.pelraro.mailbox.content.AdvertisingBanner;

public interface BannerClickCallback {

	void onBannerClick(AdvertisingBanner banner);
}
