/*
 * Turns an advertising banner into an analytics value: the lower-cased banner type of its current
 * provider, or an empty string when there is no current provider.
 */
package ru.pelraro.fragments.mailbox;

import ru.pelraro.analytics.AnalyticsEvaluator;
import ru.pelraro.mailbox.content.AdvertisingBanner;

public class BannerAnalyticsEvaluator implements AnalyticsEvaluator {

    @Override
    public String evaluate(Object value) {
        return getProviderTypeName((AdvertisingBanner) value);
    }

    public String getProviderTypeName(AdvertisingBanner banner) {
        if (banner.getCurrentProvider() != null)
            return banner.getCurrentProvider().getBannerType().toString().toLowerCase();
        else return "";
    }

    public boolean isEnabled() {
        return false;
    }


}
