package ru.pelraro.fragments.mailbox;

import android.support.annotation.Nullable;

import ru.pelraro.analytics.AnalyticsEvaluator;
import ru.pelraro.fragments.adapter.BannersAdapter;
import ru.pelraro.mailbox.content.AdvertisingBanner;

/**
 * The "type" parameter of a banner view event: the type of the banner the holder shows. A
 * holder with no banner or an untyped one yields null and asks the event to be skipped.
 */
public class HolderTypeEvaluator implements AnalyticsEvaluator<BannersAdapter.BannerHolder> {

    private boolean mSkip;

    @Override
    public String evaluate(BannersAdapter.BannerHolder holder) {
        return getValue(holder);
    }

    @Nullable
    public String getValue(BannersAdapter.BannerHolder holder) {
        AdvertisingBanner banner = holder.getBanner();
        String type = banner == null ? null : banner.getType();
        mSkip = type == null;
        return type;
    }

    public boolean shouldSkip() {
        return mSkip;
    }
}
