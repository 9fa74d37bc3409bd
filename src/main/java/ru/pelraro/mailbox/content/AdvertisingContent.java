package ru.pelraro.mailbox.content;

import java.io.Serializable;
import java.util.Collection;

/**
 * Advertising content stored for one location: banners or interstitials with their statistics.
 */
public interface AdvertisingContent<T> extends Identifier<Long>, EntityMapper<T>, Serializable {

    Advertising.Type getType();

    Collection<AdsStatistic> getStatistics();

    Advertising.Location getLocation();
}
