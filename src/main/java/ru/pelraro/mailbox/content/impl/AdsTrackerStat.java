/*
 * Reports ad actions by tracking URLs rather than by statistic records. Each action looks up the
 * URLs that the given statistics hold for that action type and hands them, with the completion
 * listener, to the data manager. Error reports and model tracking are accepted but do nothing.
 */
package ru.pelraro.mailbox.content.impl;

import android.content.Context;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;

import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.mailbox.content.AdsStatistic;
import ru.pelraro.mailbox.content.AdvertisingFactory;
import ru.pelraro.mailbox.content.AdvertisingUrl;
import ru.pelraro.mailbox.content.TrackModel;

public class AdsTrackerStat extends AdsManagerImpl.AbstractAdsTrackerImpl<AdsTrackerStat> {

    private final AdvertisingFactory mFactory;
    /**
     * Statistics supplied at construction. Every action reads from them, and none are added later.
     */
    private final Collection<AdsStatistic> mAdsStatistics;

    public AdsTrackerStat(Context context,
                          CommonDataManager dataManager,
                          ExecutorService executorService,
                          CommandExecutors executorSelector,
                          Collection<AdsStatistic> adsStatistics) {
        super(context, dataManager, executorService, executorSelector);
        mAdsStatistics = adsStatistics;
        mFactory = new AdvertisingFactory();
    }

    /**
     * Unlike AdsTrackerImpl, a click here sends only click URLs, with no separate shown-on-scroll
     * report.
     */
    @Override
    public AdsTrackerStat open() {
        return submitSelectCommand(AdsStatistic.ActionType.CLICK);
    }

    @Override
    public AdsTrackerStat openDeepLink() {
        return submitSelectCommand(AdsStatistic.ActionType.ONDEEPLINKCLICK);
    }

    @Override
    public AdsTrackerStat showOnScroll() {
        return submitSelectCommand(AdsStatistic.ActionType.SHOWNONSCROLL);
    }

    @Override
    public AdsTrackerStat close() {
        return submitSelectCommand(AdsStatistic.ActionType.CLOSEDBYUSER);
    }

    /**
     * Converts the URL list into an array for the factory. The insert goes straight to the data
     * manager, not through the tracker thread, and the listener is a no-op when none was set.
     */
    private AdsTrackerStat submitSelectCommand(AdsStatistic.ActionType type) {
        List<String> urls = mFactory.getTrackingUrlsByType(mAdsStatistics, type);
        String[] array = urls.toArray(new String[urls.size()]);
        Collection<AdvertisingUrl> advertisingUrls = mFactory.createCollection(array);
        getDataManager().insertAdvertisingUrl(type, advertisingUrls, getCmdCompleteListener());
        return this;
    }

    /**
     * This and the remaining methods accept their arguments and return this without recording
     * anything.
     */
    @Override
    public AdsTrackerStat externalProviderError() {
        return this;
    }

    @Override
    public AdsTrackerStat injectError(int errorCode) {
        return this;
    }

    @Override
    public AdsTrackerStat trackAdsModels(TrackModel... adsModelsId) {
        return this;
    }

    @Override
    public AdsTrackerStat trackAdsModelsIds(Long... adsModelsId) {
        return this;
    }

    @Override
    public AdsTrackerStat trackBannersContent(long contentId) {
        return this;
    }

}
