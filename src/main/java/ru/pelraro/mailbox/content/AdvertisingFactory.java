package ru.pelraro.mailbox.content;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Builds the tracking urls of ad statistics.
 */
public class AdvertisingFactory {

    /**
     * Urls of the statistics of the given action, in their order; statistics without a url are
     * skipped.
     */
    public List<String> getTrackingUrlsByType(Collection<AdsStatistic> statistics, AdsStatistic.ActionType type) {
        List<String> urls = new ArrayList<>();
        if (statistics == null) {
            return urls;
        }
        for (AdsStatistic statistic : statistics) {
            if (statistic.getType() == type && statistic.getUrl() != null) {
                urls.add(statistic.getUrl());
            }
        }
        return urls;
    }

    public Collection<AdvertisingUrl> createCollection(String[] urls) {
        List<AdvertisingUrl> result = new ArrayList<>(urls.length);
        for (String url : urls) {
            result.add(new AdvertisingUrl(url));
        }
        return result;
    }
}
