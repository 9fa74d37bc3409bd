/*
 * Records advertising statistics for card-style banners, tagging each event with the tracked model
 * ids through a CardsAction rule. Opening or following a deep link first logs a shown-on-scroll
 * event, so each click also counts as a show. Closing stamps every unique banner with the close
 * time, asks the data manager to hide it, and then logs one user-close event for all tracked ids.
 */
package ru.pelraro.mailbox.content.impl;

import android.content.Context;

import java.util.concurrent.ExecutorService;

import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.mailbox.content.AdsStatistic;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.BaseSelectStatisticRule;

public class AdsCardTrackerImpl extends AdsTrackerImpl {
    public AdsCardTrackerImpl(Context context, CommonDataManager dataManager,
                              Advertising.Location actionLocation, ExecutorService executor, CommandExecutors commandExecutors) {
        super(context, dataManager, actionLocation, executor, commandExecutors);
    }

    @Override
    public AdsTrackerImpl open() {
        showOnScroll();
        insertAdsStatistic(new BaseSelectStatisticRule.CardsAction(mTrackModelsIds, AdsStatistic.ActionType.CLICK));
        return this;
    }

    @Override
    public AdsTrackerImpl openDeepLink() {
        showOnScroll();
        insertAdsStatistic(new BaseSelectStatisticRule.CardsAction(mTrackModelsIds, AdsStatistic.ActionType.ONDEEPLINKCLICK));
        return this;
    }

    @Override
    public AdsTrackerImpl showOnScroll() {
        insertAdsStatistic(new BaseSelectStatisticRule.CardsAction(mTrackModelsIds, AdsStatistic.ActionType.SHOWNONSCROLL));
        return this;
    }

    @Override
    public AdsTrackerImpl close() {
        for (AdvertisingBanner banner : getUniqueBanners()) {
            // The clock is read separately for each banner, so close times can differ slightly
            // across the loop.
            banner.setCloseTimestamp(System.currentTimeMillis());
            // Each hide request reports to the completion listener supplied by the base tracker.
            getDataManager().markBannersInvisible(banner, getCmdCompleteListener());
        }
        // One close statistic is recorded after the loop, covering all tracked ids rather than one
        // entry per banner.
        insertAdsStatistic(new BaseSelectStatisticRule.CardsAction(mTrackModelsIds, AdsStatistic.ActionType.CLOSEDBYUSER));
        return this;
    }
}
