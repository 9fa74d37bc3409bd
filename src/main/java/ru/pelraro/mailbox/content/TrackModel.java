/*
 * Read access to a tracked item's banner, statistics and id.
 */
package ru.pelraro.mailbox.content;

import java.util.Collection;

public interface TrackModel {

    AdvertisingBanner getBanner();

    Collection<AdsStatistic> getStatistics();

    Long getId();
}
