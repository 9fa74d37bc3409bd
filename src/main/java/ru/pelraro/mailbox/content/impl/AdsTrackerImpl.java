/*
 * Records banner statistics for one ad location. Callers register the tracked models or their ids,
 * and each action then queues an InsertAdsStatisticCommand on the shared tracker thread, with a
 * rule naming those ids and the action. Closing also stamps and hides each distinct banner through
 * the data manager before its statistic is queued.
 */
package ru.pelraro.mailbox.content.impl;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.mailbox.cmd.InsertAdsStatisticCommand;
import ru.pelraro.mailbox.content.AdsStatistic;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.BaseSelectStatisticRule;
import ru.pelraro.mailbox.content.TrackModel;

public class AdsTrackerImpl extends AdsManagerImpl.AbstractAdsTrackerImpl<AdsTrackerImpl> {

    /* package */ final List<Long> mTrackModelsIds = new ArrayList<>();
    private final List<TrackModel> mTrackModels = new ArrayList<>();
    private final Advertising.Location mContentType;
    /**
     * Content id used only by externalProviderError. It stays 0 if trackBannersContent was never
     * called.
     */
    private long mBannersContentId = 0;

    public AdsTrackerImpl(Context context, CommonDataManager dataManager,
                          Advertising.Location type, ExecutorService executorService, CommandExecutors executorSelector) {
        super(context, dataManager, executorService, executorSelector);
        mContentType = type;
    }

    /**
     * Models are appended, and their ids are then copied into the id list that the actions use.
     */
    @Override
    public AdsTrackerImpl trackAdsModels(TrackModel ... adsModelsId) {
        mTrackModels.addAll(Arrays.asList(adsModelsId));
        initTrackModelsIds();
        return this;
    }

    @Override
    public AdsTrackerImpl trackAdsModelsIds(Long... adsModelsId) {
        mTrackModelsIds.addAll(Arrays.asList(adsModelsId));
        return this;
    }

    @Override
    public AdsTrackerImpl trackBannersContent(long contentId) {
        mBannersContentId = contentId;
        return this;
    }

    private void initTrackModelsIds() {
        for (TrackModel trackModel : mTrackModels) {
            mTrackModelsIds.add(trackModel.getId());
        }
    }

    /**
     * A click first records a shown-on-scroll statistic, then the click. Both go to the single
     * tracker thread, so they are processed in that order.
     */
    @Override
    public AdsTrackerImpl open() {
        showOnScroll();
        insertAdsStatistic(new BaseSelectStatisticRule.BannersAction(mTrackModelsIds, AdsStatistic.ActionType.CLICK));
        return this;
    }

    @Override
    public AdsTrackerImpl openDeepLink() {
        showOnScroll();
        insertAdsStatistic(new BaseSelectStatisticRule.BannersAction(mTrackModelsIds, AdsStatistic.ActionType.ONDEEPLINKCLICK));
        return this;
    }

    @Override
    public AdsTrackerImpl showOnScroll() {
        insertAdsStatistic(new BaseSelectStatisticRule.BannersAction(mTrackModelsIds, AdsStatistic.ActionType.SHOWNONSCROLL));
        return this;
    }

    /*package*/ Set<AdvertisingBanner> getUniqueBanners() {
        Set<AdvertisingBanner> banners = new HashSet<>();
        for (TrackModel trackModel : mTrackModels) {
            banners.add(trackModel.getBanner());
        }
        return banners;
    }

    /**
     * Each distinct banner gets its own close timestamp, taken when the loop reaches it, and is
     * marked invisible with the completion listener, which is a no-op if none was set. After that,
     * one CLOSEDBYUSER statistic is queued for all tracked ids.
     */
    @Override
    public AdsTrackerImpl close() {
        for (AdvertisingBanner banner : getUniqueBanners()) {
            banner.setCloseTimestamp(System.currentTimeMillis());
            getDataManager().markBannersInvisible(banner, getCmdCompleteListener());
        }
        insertAdsStatistic(new BaseSelectStatisticRule.BannersAction(mTrackModelsIds, AdsStatistic.ActionType.CLOSEDBYUSER));
        return this;
    }

    @Override
    public AdsTrackerImpl externalProviderError() {
        insertAdsStatistic(new BaseSelectStatisticRule.ExternalProviderError(mBannersContentId));
        return this;
    }

    @Override
    public AdsTrackerImpl injectError(int errorCode) {
        insertAdsStatistic(new BaseSelectStatisticRule.InjectFail(errorCode));
        return this;
    }

    /**
     * The action type is taken from the rule itself, so the command and the rule always agree.
     */
    protected void insertAdsStatistic(BaseSelectStatisticRule rule) {
        executeTrackerCommand(new InsertAdsStatisticCommand(getContext(), mContentType, rule, rule.getActionType()));
    }

}
