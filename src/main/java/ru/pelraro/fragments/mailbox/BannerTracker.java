package ru.pelraro.fragments.mailbox;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.fragments.adapter.ReadEmailAdAdapter;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingBanner;

/**
 * Keeps the banners the read-mail screen created, so they can be bound again when the screen
 * comes back.
 */
class BannerTracker {

    private final List<ReadEmailAdAdapter> mAds = new ArrayList<>();

    ReadEmailAdAdapter create(Activity activity, AdvertisingBanner banner, ReadEmailAdAdapter.AdListener listener,
                              Advertising.Location location) {
        ReadEmailAdAdapter ad = new ReadEmailAdAdapter(activity, banner, listener, location);
        mAds.add(ad);
        return ad;
    }

    void resumeAds() {
        for (ReadEmailAdAdapter ad : mAds) {
            ad.resume();
        }
    }
}
