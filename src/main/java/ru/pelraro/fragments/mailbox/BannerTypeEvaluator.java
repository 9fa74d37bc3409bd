package ru.pelraro.fragments.mailbox;

import ru.pelraro.analytics.AnalyticsEvaluator;
import ru.pelraro.fragments.adapter.BannersAdapter;
import ru.pelraro.mailbox.content.AdsProvider;

/**
 * Gives the lowercase type of the banner a holder shows, taken from its current provider, or
 * "null" when it has none.
 */
public class BannerTypeEvaluator implements AnalyticsEvaluator {

    @Override
    public String evaluate(Object param) {
        return getBannerType((BannersAdapter.BannerHolder) param);
    }

    public String getBannerType(BannersAdapter.BannerHolder holder) {
        AdsProvider provider = holder.getCurrentProvider();
        if (provider == null || provider.getBannerType() == null) {
            return "null";
        }
        return provider.getBannerType().toString().toLowerCase();
    }

    public boolean isEnabled() {
        return false;
    }
}
