/*
 * Shows ad banners inside a mail list and reports how they are seen, clicked and closed. Loading
 * ads attaches an item decoration that, on every redraw, measures which banner rows are visible
 * enough and times how long each stays on screen. Once a banner's timer completes, its id goes to
 * the ads tracker once, through the fragment acting as the tracking listener. Pausing, resetting
 * or acting on a banner flushes the completed ids and clears the timers. Several methods also send
 * analytics events: list clicks, ad display case, banner actions and how far the list was
 * scrolled.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.android.internal.util.Predicate;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.analytics.AnalyticsEvaluator;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.fragments.BannerTrackingListener;
import ru.pelraro.fragments.adapter.ActionType;
import ru.pelraro.fragments.adapter.AdPositionStrategy;
import ru.pelraro.fragments.adapter.AdsTrackerActions;
import ru.pelraro.fragments.adapter.BannerClickCallback;
import ru.pelraro.fragments.adapter.BannersAdapter;
import ru.pelraro.fragments.adapter.BannersAdapter.BannerHolder;
import ru.pelraro.fragments.adapter.BannersAdapterWrapper;
import ru.pelraro.fragments.adapter.CompositeAdapter;
import ru.pelraro.fragments.adapter.EndlessAdapter;
import ru.pelraro.fragments.adapter.PairCallback;
import ru.pelraro.fragments.adapter.maillist.MailItemHolder;
import ru.pelraro.fragments.adapter.holder.view.MessageViewHolder;
import ru.pelraro.fragments.settings.SettingsActivity;
import ru.pelraro.mailbox.cmd.database.AdvertisingContentInfo;
import ru.pelraro.mailbox.cmd.database.BannersAdvertisingContentInfo;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.AdsCard;
import ru.pelraro.mailbox.content.AdsManager;
import ru.pelraro.mailbox.content.AdsProvider;
import ru.pelraro.mailbox.content.AdsTracker;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.AdvertisingContent;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.mailbox.content.Detachable;
import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.mailbox.content.MailItemListState;
import ru.pelraro.mailbox.content.TrackAction;
import ru.pelraro.mailbox.content.folders.BaseMessagesController;
import ru.pelraro.util.log.Log;

/**
 * Subclasses supply the folder name and the ad location; the location selects the tracker used by
 * every tracking call below.
 */
public abstract class BaseAdvertisingFragment extends MailsAbstractFragment implements BannerTrackingListener, BannerClickListenerProvider {

    /**
     * One decorator per fragment, kept across reloads; its timers and shown count outlive
     * detaching it from the RecyclerView.
     */
    private AdvertisingDecorator itemDecorator = new AdvertisingDecorator();

    @Override
    public void onPause() {
        // Flushes completed banner ids to the tracker and clears timers before the tracker sync,
        // so banners seen before the pause are reported.
        super.onPause();
        refreshAds();
        getAdsManager().tracker(getLocation())
                .requestSync();
        onAfterPause();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Makes this fragment the decorator's listener; until then, completed timers are not
        // reported.
        itemDecorator.attachListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // With the listener cleared, the decorator keeps timing but reports nothing to a detached
        // fragment.
        itemDecorator.detachListener();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Reports the deepest list row seen before the fragment stops.
        trackScroll(itemDecorator.getShownCount());
    }


    /**
     * Turns a count of scrolled rows into a coarse analytics bucket and records whether the count
     * was zero.
     */
    public static class ScrollCountEvaluator implements AnalyticsEvaluator {

        /**
         * Set by every formatScrollCount call; trackScroll reads it to skip zero counts.
         */
        private boolean zeroScroll;

        @Override
        public String evaluate(Object param) {
            Integer countOfScrolled = (Integer) param;
            return formatScrollCount(countOfScrolled);
        }

        /**
         * Up to 60 the exact count is kept, 61 to 160 rounds down to a multiple of 5, 161 to 360
         * to a multiple of 10, and anything above becomes 360; for example 73 gives 60 + 13/5*5 =
         * 70, 205 gives 160 + 45/10*10 = 200, and 500 gives 360.
         */
        public String formatScrollCount(Integer param) {
            // A null Integer fails here on unboxing.
            if (param== 0) {
                zeroScroll = true;
                return null;
            }
            zeroScroll = false;
            if (param > 60 && param <= 160) {
                param = 60 + (param - 60) / 5 * 5;
            } else if (param > 160 && param <= 360) {
                param = 160 + (param - 160) / 10 * 10;
            } else if (param > 360) {
                param = 360;
            }
            return param.toString();
        }

        public boolean isZeroScroll() {
            return zeroScroll;
        }
    }

    @Analytics
    public void trackScroll(Integer count) {
        // When the fragment is not added, an AnalyticsAware placeholder is used, and the check
        // below makes the method return without sending.
        ContextWrapper context = isAdded() ? getActivity() : new AnalyticsAware();
        Map<String, String> evaluationContext = new LinkedHashMap<>();
        ScrollCountEvaluator evaluator = new ScrollCountEvaluator();
        // The bucket must be computed before the check because it sets the zero flag; a zero count
        // gives null, seen here as the text "null", but the event is then skipped.
        evaluationContext.put("messagesScrolled", String.valueOf(evaluator.formatScrollCount(count)));
        if ((context instanceof AnalyticsAware) || evaluator.isZeroScroll()) {
            return;
        }
        AnalyticsTracker.from(context).trackEvent("MessageListScroll_Event", evaluationContext);
    }



    @Analytics
    @Override
    public void onMailItemClick(MailItemHolder<MessageViewHolder, ? extends MailItem<?>> holder) {
        super.onMailItemClick(holder);
        // Same pattern as trackScroll: the event is built first, then dropped if there is no
        // activity or the evaluator reports itself enabled.
        ContextWrapper context = isAdded() ? getActivity() : new AnalyticsAware();
        Map<String, String> evaluationContext = new LinkedHashMap<>();
        evaluationContext.put("Action", String.valueOf(getActionName()));
        evaluationContext.put("Folder", String.valueOf(getFolder()));
        MailsAbstractFragment.PositionEvaluator evaluator = new MailsAbstractFragment.PositionEvaluator();
        evaluationContext.put("position", String.valueOf(evaluator.getPosition(holder)));
        if ((context instanceof AnalyticsAware) || evaluator.isEnabled()) {
            return;
        }
        AnalyticsTracker.from(context).trackEvent("MessageList_Action", evaluationContext);
    }




    protected abstract String getFolder();


    /**
     * The click action name comes from the list configuration, so each list type can report its
     * own label.
     */
    protected String getActionName() {
        return getListConfiguration().getMailItemClickName();
    }


    @Override
    public View.OnClickListener getClickListener(AdvertisingBanner banner) {
        // The listener closes this banner and reports the close on the location's tracker, scoped
        // to the banner's current provider.
        return new BannerClickListener(banner, getBannersPresenter(), getAdsManager().tracker(getLocation()).trackAdsModels(banner.getCurrentProvider()));
    }

    @Override
    protected void reloadContent() {
        super.reloadContent();
        // Starts a new ad load, then removes the decorator; showBanners attaches it again only
        // when the load succeeds, so no visibility is tracked during a reload or after a failed
        // one.
        loadAds();
        detachDecoration();
    }

    @Override
    protected void onEditModeEnabled(@Nullable EnablingEditModeReason reason, boolean animated) {
        super.onEditModeEnabled(reason, animated);
        // Keeps the banner rows in the same edit mode as the mail rows.
        getBannersPresenter().setEditMode(true, animated);
    }

    @Override
    protected void onEditModeDisabled(@Nullable DisablingEditModeReason reason, boolean animated) {
        super.onEditModeDisabled(reason, animated);
        getBannersPresenter().setEditMode(false, animated);
    }

    @Override
    protected void onControllerChanged(BaseMessagesController controller) {
        super.onControllerChanged(controller);
        // Banners are recomputed because their placement depends on the new controller's data.
        getBannersPresenter().invalidateBanners();
    }

    private AdsManager getAdsManager() {
        return getDataManager().getAdsManager();
    }

    protected abstract Advertising.Location getLocation();

    /**
     * Flushes completed banner views, removes all banners, reports the scroll depth reached so
     * far, then restarts that depth from zero.
     */
    protected void resetBanners() {
        refreshAds();
        getBannersPresenter().clearBanners();
        getBannersPresenter().invalidateBanners();
        trackScroll(itemDecorator.getShownCount());
        itemDecorator.resetShownCount();
    }

    private void clearDecorations() {
        itemDecorator.clearState();
    }

    /**
     * The decorator is also a click callback, so clicking a banner drops its timer and tracked
     * mark.
     */
    private void attachDecoration() {
        getRecyclerView().addItemDecoration(itemDecorator);
        getBannersPresenter().addBannerClickCallback(itemDecorator);
    }

    private void detachDecoration() {
        // Invalidating before removal makes the list redraw without the decoration.
        getRecyclerView().invalidateItemDecorations();
        getRecyclerView().removeItemDecoration(itemDecorator);
        getBannersPresenter().removeBannerClickCallback(itemDecorator);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected AdPositionStrategy getBannersPresenter() {
        // The RecyclerView's adapter is expected to be an EndlessAdapter that wraps a
        // CompositeAdapter whose data is the banner position strategy; any other adapter makes
        // these casts fail.
        return (AdPositionStrategy) ((CompositeAdapter) ((EndlessAdapter) getRecyclerView().getAdapter()).getAdapter()).getData();
    }

    private void showBanners(BannersContent content) {
        // Flushes and clears timers left from the old banners before tracking starts for the new
        // content.
        refreshAds();
        attachDecoration();
        getBannersPresenter().setBannersContent(content);
    }

    @Analytics
    protected void loadAds() {
        try {
            // The load result arrives in AdvertisingEvent, which calls showBanners or onAdsError
            // while it is still bound to this fragment.
            getAdsManager().refresh(createContentInfo())
                    .withSingleCommandCompleteListener(new AdvertisingEvent(this))
                    .withoutPinAccessCheck()
                    .withoutDataManagerCheck()
                    .withoutAuthorizedAccessCheck()
                    .withoutAllFoldersAccessCheck()
                    .load();
        } catch (AccessibilityException e) {
            // Every access check is turned off above, and an AccessibilityException that still
            // comes out is rethrown unchecked.
            throw new RuntimeException("Wtf ??");
        }
        ContextWrapper context = isAdded() ? getActivity() : new AnalyticsAware();
        Map<String, String> evaluationContext = new LinkedHashMap<>();
        // The display case is computed from the activity, even though the send below happens only
        // when the fragment is added.
        DisplayCaseEvaluator evaluator = new DisplayCaseEvaluator(getActivity());
        evaluationContext.put("adDisplayCase", String.valueOf(evaluator.getDisplayCase("")));
        evaluationContext.put("bannerSettingsHash", String.valueOf("0"));
        // When ads settings are enabled the evaluator flags itself, and the event is not sent.
        if ((context instanceof AnalyticsAware) || evaluator.isSettingsEnabled()) {
            return;
        }
        AnalyticsTracker.from(context).trackEvent("Ad_Case_State", evaluationContext);
    }

    /**
     * Reports the ad display case from the ads settings switch: "null" when enabled and "0"
     * otherwise; the argument passed in is not used.
     */
    static class DisplayCaseEvaluator implements AnalyticsEvaluator{

        private Context context;
        private boolean settingsEnabled;

        @Override
        public String evaluate(Object param) {
            String caseSplit = (String) param;
            return getDisplayCase(caseSplit);
        }

        DisplayCaseEvaluator(Context context) {
            this.context = context;
        }

        public String getDisplayCase(String param) {
            // Each call re-reads the setting and updates the flag that isSettingsEnabled returns.
            settingsEnabled = SettingsActivity.isAdsSettingsEnabled(context);
            if (settingsEnabled) {
                return "null";
            } else {
                return "0";
            }
        }

        public boolean isSettingsEnabled(){
            return settingsEnabled;
        }
    }

    private AdvertisingContentInfo createContentInfo() {
        // The request carries the display size in pixels; any orientation other than landscape,
        // undefined included, is sent as portrait.
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        BannersAdvertisingContentInfo.ScreenOrientation screenOrientation = BannersAdvertisingContentInfo.ScreenOrientation.PORTRAIT;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            screenOrientation = BannersAdvertisingContentInfo.ScreenOrientation.LANDSCAPE;
        }
        return new BannersAdvertisingContentInfo(getLocation())
                .withMailListSize(width, height, screenOrientation);
    }

    /**
     * Sends every banner id whose timer has completed, then, if clearData is set, drops all timers
     * and tracked marks so each banner must be seen again for its full time.
     */
    private void syncTrackedAds(boolean clearData) {
        AdsManager adsManager = getAdsManager();
        Set<Long> ids = itemDecorator.getVisibleIds();
        // An empty set still leads to a sync request.
        adsManager.tracker(getLocation()).trackAdsModelsIds(ids.toArray(new Long[ids.size()]))
                .showOnScroll()
                .requestSync();
        if (clearData) {
            clearDecorations();
        }
    }

    protected void refreshAds() {
        syncTrackedAds(true);
    }

    private void onAdsError() {
        // On a failed load, views still pending are flushed before the banners are removed.
        refreshAds();
        getBannersPresenter().clearBanners();
    }

    @Override
    public void trackBannerById(long id) {
        AdsManager adsManager = getAdsManager();
        adsManager.tracker(getLocation()).trackAdsModelsIds(id)
                .showOnScroll()
                .requestSync();
    }

    /**
     * Runs on every RecyclerView draw to find the visible range, time each banner's on-screen
     * exposure and keep the deepest row reached. Timing state is kept by masked item id, so a
     * banner keeps its timer across frames even if its position changes.
     */
    private static class AdvertisingDecorator extends RecyclerView.ItemDecoration implements BannerClickCallback {

        @Nullable
        private LinearLayoutManager mLayoutManager;
        @Nullable
        private BannerTrackingListener listener;

        /**
         * Adapter positions of the first and last visible rows in the current frame, or -1 when
         * nothing is laid out.
         */
        private int mFirstVisible;
        private int mLastVisible;
        /**
         * Largest last-visible position seen since the last resetShownCount; it only grows between
         * resets.
         */
        private int maxVisible;
        private int itemCount;

        /**
         * Timer per masked banner id, created the first time a banner passes the visibility test.
         */
        private final Map<Long, BannerTimer> timers = new HashMap<>();
        /**
         * Ids already reported to the listener; each one is reported once until it is removed or
         * cleared.
         */
        private final Set<Long> trackedIds = new HashSet<>();
        /**
         * Two-frame window: exposure time is added only when a banner was visible in both the last
         * and the current frame, so time off screen is not counted.
         */
        private final Set<Long> visibleLastFrame = new HashSet<>();
        private final Set<Long> visibleThisFrame = new HashSet<>();

        private final TimerCompletedPredicate completedPredicate = new TimerCompletedPredicate();
        private final BannerTimerFactory timerFactory = new BannerTimerFactory();

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            // Frames drawn during a structure change are skipped, because positions may not match
            // the views yet.
            if (state.didStructureChange()) {
                return;
            }
            try {
                // The layout manager is held only for this call and set to null in finally;
                // isBannerVisible depends on it and works only inside onDrawOver.
                mLayoutManager = getLinearLayoutManager(parent);
                super.onDrawOver(c, parent, state);

                mFirstVisible = mLayoutManager.findFirstVisibleItemPosition();
                mLastVisible = mLayoutManager.findLastVisibleItemPosition();

                itemCount = mLayoutManager.getItemCount();
                if (mLastVisible > maxVisible) {
                    maxVisible = mLastVisible;
                }
                trackVisibleBanners(parent);

                getBannersPresenter(parent).onVisibleRangeChanged(mFirstVisible, mLastVisible);
            } finally {
                mLayoutManager = null;
            }
        }

        public int getShownCount() {
            // A count, not a position: if maxVisible is 14 the user has seen 15 rows; with an
            // empty adapter it is 0.
            return itemCount == 0 ? 0 : maxVisible + 1;
        }

        LinearLayoutManager getLinearLayoutManager(RecyclerView parent) {
            RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
            if(!(layoutManager instanceof LinearLayoutManager)) {
                // Visible-range lookups need a LinearLayoutManager, so any other layout manager
                // fails right away.
                throw new ClassCastException("MailsListItemDecorator should be used for recyclerView with LinearLayoutManager only");
            }
            return (LinearLayoutManager) layoutManager;
        }

        @SuppressWarnings("unchecked")
        CompositeAdapter<? extends AdPositionStrategy> getAdapterWrapper(RecyclerView parent) {
            return (CompositeAdapter<? extends AdPositionStrategy>) ((EndlessAdapter) parent.getAdapter()).getAdapter();
        }

        @SuppressWarnings("unchecked")
        AdPositionStrategy getBannersPresenter(RecyclerView parent) {
            return (AdPositionStrategy) getAdapterWrapper(parent).getData();
        }

        @Nullable
        BannersAdapterWrapper getBannersWrapper(RecyclerView parent) {
            CompositeAdapter<? extends AdPositionStrategy> wrapper = getAdapterWrapper(parent);
            if (wrapper instanceof BannersAdapterWrapper) {
                return (BannersAdapterWrapper) wrapper;
            }
            return null;
        }

        private void trackVisibleBanners(RecyclerView parent) {
            // Frame sets rotate before the early returns, so a frame without banners still empties
            // the current set and breaks a banner's continuous visibility.
            visibleLastFrame.clear();
            visibleLastFrame.addAll(visibleThisFrame);
            visibleThisFrame.clear();
            BannersAdapterWrapper bannersWrapper = getBannersWrapper(parent);
            if (bannersWrapper == null) {
                return;
            }
            BannersAdapter bannersAdapter = bannersWrapper.getBannersAdapter();

            if (mFirstVisible == -1 || mLastVisible == -1) {
                return;
            }

            // Positions come from the wrapper; a position past the banner adapter's item count is
            // skipped, which protects getBanner when banners were removed.
            List<Integer> bannersPositions = bannersWrapper.getPositionsInRange(mFirstVisible, mLastVisible);
            int adapterMaxIndex = bannersAdapter.getItemCount();

            for (Integer bannerPosition : bannersPositions) {
                if (bannerPosition >= adapterMaxIndex) {
                    continue;
                }
                AdvertisingBanner banner = bannersAdapter.getBanner(bannerPosition);
                int adapterIndex = bannersWrapper.findAdapterIndex(bannerPosition);

                // A new timer is built each frame to supply this banner's visibility threshold; it
                // is stored only when the banner has no timer yet.
                BannerTimer timer = timerFactory.createForBanner(banner);

                trackBannerVisibility(parent, timer, adapterIndex, banner, bannersAdapter);
            }
        }

        private void trackBannerVisibility(RecyclerView parent, BannerTimer timer, int bannerPosition, AdvertisingBanner banner, BannersAdapter bannersAdapter) {
            int minVisiblePercent = timer.getLimit();
            // The accepted range narrows by one row at each end whose visible part is below the
            // threshold, relative to the middle row.
            int bannerFirstVisibleIndex = firstVisibleIndex(minVisiblePercent);
            int bannerLastVisibleIndex = lastVisibleIndex(minVisiblePercent);

            if (bannerPosition < bannerFirstVisibleIndex || bannerPosition > bannerLastVisibleIndex) {
                return;
            }
            // Rows without a stable id give -1 and cannot be keyed, so they are not tracked.
            if(parent.getAdapter().getItemId(bannerPosition) == -1) {
                return;
            }

            // Masking turns the composite adapter's item id back into the banner id used for
            // tracking.
            long _id = CompositeAdapter.maskItemId(parent.getAdapter().getItemId(bannerPosition));
            visibleThisFrame.add(_id);
            if (!timers.keySet().contains(_id)) {
                // On the first sighting only the start time is set; time is first added on the
                // next frame.
                timer.setStartTime(System.currentTimeMillis());
                timers.put(_id, timer);
            } else {
                timer = timers.get(_id);
                long start = timer.getStartTime();
                if (visibleLastFrame.contains(_id)) {
                    // For example, a banner seen in frames at 1000 ms and 1016 ms gains 16 ms; if
                    // it was missing in between, the gap is not added, because start is reset on
                    // every visible frame.
                    timer.addElapsed(System.currentTimeMillis() - start);
                }
                timer.setStartTime(System.currentTimeMillis());
                // Reports once per id when the timer satisfies the completion predicate, then
                // tells the adapter the banner was shown.
                if (listener != null && !trackedIds.contains(_id) && completedPredicate.isCompleted(timer)) {
                    trackedIds.add(_id);
                    listener.trackBannerById(_id);
                    bannersAdapter.onBannerShown(banner);
                }
            }
        }

        private int firstVisibleIndex(int minVisiblePercent) {
            int middlePos = getMiddlePosition();
            if (isBannerVisible(mFirstVisible, middlePos, minVisiblePercent)) {
                return mFirstVisible;
            } else {
                return mFirstVisible + 1;
            }
        }

        private int lastVisibleIndex(int minVisiblePercent) {
            int middlePos = getMiddlePosition();
            if (isBannerVisible(mLastVisible, middlePos, minVisiblePercent)) {
                return mLastVisible;
            } else {
                return mLastVisible - 1;
            }
        }

        private int getMiddlePosition() {
            // Integer midpoint; rows 3 to 8 give 5.
            return (mFirstVisible + mLastVisible) / 2;
        }

        // Visible height of the item at position, as a percentage of the visible height of the middle item
        private boolean isBannerVisible(int position, int middlePosition, int minVisiblePercent) {
            View bottomVisibleView = mLayoutManager.findViewByPosition(position);
            if (bottomVisibleView == null) {
                return false;
            }

            Rect outRect = new Rect();
            bottomVisibleView.getLocalVisibleRect(outRect);

            Rect childMiddleRect = new Rect();
            mLayoutManager.findViewByPosition(middlePosition).getLocalVisibleRect(childMiddleRect);

            // A row whose visible part is 50 px against a middle row of 200 px scores 25 and fails
            // a limit of 50; a middle row with no visible height gives Infinity or NaN in double
            // arithmetic instead of an exception.
            return outRect.height() * 1.0 / childMiddleRect.height() * 100.0 >= minVisiblePercent;
        }

        private Set<Long> getVisibleIds() {
            // Only completed timers count, so briefly seen banners are not sent when ids are
            // flushed.
            return filterIds(timers, new TimerCompletedPredicate());
        }

        private Set<Long> filterIds(Map<Long, BannerTimer> map, Predicate<BannerTimer> predicate) {
            Set<Long> ids = new HashSet<>();
            for (Map.Entry<Long, BannerTimer> entry : map.entrySet()) {
                if (predicate.apply(entry.getValue())) {
                    ids.add(entry.getKey());
                }
            }
            return ids;
        }

        private void clearState() {
            // maxVisible and the two frame sets are not reset here; only the timers and tracked
            // ids.
            timers.clear();
            trackedIds.clear();
        }

        private void removeBanner(long adId) {
            // Called on banner click, so a clicked banner has no pending timer and can be reported
            // again if seen later.
            timers.remove(adId);
            trackedIds.remove(adId);
        }

        public void resetShownCount() {
            maxVisible = 0;
        }

        @Override
        public void onBannerClick(AdvertisingBanner banner) {
            removeBanner(banner.getId());
        }

        public void detachListener() {
            listener = null;
        }

        public void attachListener(BannerTrackingListener baseAdvertisingFragment) {
            this.listener = baseAdvertisingFragment;
        }
    }

    /**
     * Handles a banner's close action: the presenter is told a banner is closing, removes it, and
     * the close is synced on a tracker already scoped to that banner's provider.
     */
    private static class BannerClickListener implements View.OnClickListener {

        private final AdvertisingBanner banner;
        private final AdPositionStrategy presenter;
        private final AdsTracker<? extends AdsTracker<?>> tracker;

        private BannerClickListener(AdvertisingBanner banner, AdPositionStrategy presenter, AdsTracker<? extends AdsTracker<?>> tracker) {
            this.banner = banner;
            this.presenter = presenter;
            this.tracker = tracker;
        }

        @Override
        public void onClick(View v) {
            presenter.onBannerClose();
            presenter.removeBanner(banner);
            tracker.close().requestSync();
        }
    }

    /**
     * Receives the result of one ad load and forwards it to the fragment only while bound to one.
     * It registers itself with the fragment as detachable so the fragment can unbind and rebind
     * it.
     */
    private static class AdvertisingEvent implements AdsManager.AdsLoadListener, Detachable<BaseAdvertisingFragment> {

        private static final long serialVersionUID = -2048197861352358771L;
        private static final Log LOG = Log.getLog(AdvertisingEvent.class);

        /**
         * Not serialized, and readObject sets it to null after deserialization, so a restored
         * listener stays unbound until onAttach.
         */
        private transient BaseAdvertisingFragment fragment;

        protected AdvertisingEvent(BaseAdvertisingFragment fragment) {
            this.fragment = fragment;
            // Registration lets the fragment call onDetach and onAttach on this listener.
            fragment.addDetachable(this);
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            fragment = null;
        }

        @Override
        public void onSuccess(AdvertisingContent<?> content) {
            if (fragment != null)
                fragment.showBanners((BannersContent) content);
        }

        @Override
        public void onError() {
            if (fragment != null)
                fragment.onAdsError();
        }

        @Override
        public void onDetach() {
            LOG.d("clear refs fragment = " + fragment + " in " + this);
            fragment = null;
        }

        @Override
        public void onAttach(BaseAdvertisingFragment baseAdvertisingFragment) {
            if (fragment != null && fragment != baseAdvertisingFragment) {
                // Rebinding is allowed only from an empty state or to the same fragment; binding
                // to a different fragment while one is still set throws.
                throw new IllegalArgumentException(String.format("Previous fragment (%s) hasn't been detached from %s! Research why it happens (new fragment is %s)",
                        fragmentToString(fragment),
                        this,
                        fragmentToString(baseAdvertisingFragment)
                ));
            }
            LOG.d("Set reference to fragment " + baseAdvertisingFragment + " for " + this);
            this.fragment = baseAdvertisingFragment;
        }

        private String fragmentToString(BaseAdvertisingFragment fragment) {
            return String.valueOf(fragment);
        }

        @Override
        public final boolean isEmpty() {
            return fragment == null;
        }
    }

    protected class BannerActionHandler implements PairCallback<BannerHolder, TrackAction> {

        @Override
        @Analytics
        public void accept(BannerHolder firstParam, TrackAction secondParam) {
            // Pending views are flushed and timers cleared before the action is tracked.
            refreshAds();
            ActionType actionType = secondParam.getActionType();
            // The action type chooses both the tracker and the action run on it, scoped to the
            // action's tracked model.
            AdsTracker tracker = actionType.getTracker(getAdsManager(), getLocation())
                    .trackAdsModels(secondParam.getTrackModel());
            actionType.doAction(new AdsTrackerActions(tracker)).requestSync();

            ContextWrapper context = isAdded() ? getActivity() : new AnalyticsAware();
            Map<String, String> evaluationContext = new LinkedHashMap<>();
            evaluationContext.put("Action", String.valueOf("Click"));
            BannerIndexEvaluator bannerIndexEvaluator = new BannerIndexEvaluator();
            evaluationContext.put("adIndex", String.valueOf(bannerIndexEvaluator.getBannerIndex(firstParam)));
            ProviderTypeEvaluator providerTypeEvaluator = new ProviderTypeEvaluator();
            evaluationContext.put("adSource", String.valueOf(providerTypeEvaluator.getProviderTypeName(firstParam)));
            BannerTypeEvaluator typeEvaluator = new BannerTypeEvaluator();
            evaluationContext.put("type", String.valueOf(typeEvaluator.getBannerType(firstParam)));
            IsCardEvaluator isCardEvaluator = new IsCardEvaluator();
            evaluationContext.put("isCard", String.valueOf(isCardEvaluator.isCardAction(secondParam)));
            // The event is dropped when the fragment is not added or any evaluator reports itself
            // enabled; the shown evaluators' isEnabled methods return false.
            if ((context instanceof AnalyticsAware) || bannerIndexEvaluator.isEnabled()
                    || providerTypeEvaluator.isEnabled() || typeEvaluator.isEnabled() || isCardEvaluator.isEnabled()) {
                return;
            }
            AnalyticsTracker.from(context).trackEvent("MessageList_Banner_Action", evaluationContext);
        }

    }

    protected abstract class RefreshCallback<R> implements BaseMessagesController.OnRefreshControllerCallback<R> {

        @Override
        public void onUpdateHeadersComplete(R result) {
            // Lets the banner strategy react to new headers, for example by recomputing positions.
            getBannersPresenter().onHeadersUpdated();
        }

        @Override
        public void onUpdateCounter(long counter) {
            BaseAdvertisingFragment fragment = BaseAdvertisingFragment.this;
            // The message counter is narrowed to int and given to the location's tracker.
            fragment.getAdsManager().tracker(fragment.getLocation()).injectError((int) counter);
        }

        @Override
        public void onUpdateMailListState(MailItemListState state) {
        }
    }

    public static class BannerIndexEvaluator implements AnalyticsEvaluator {

        @Override
        public String evaluate(Object param) {
            BannerHolder holder = (BannerHolder) param;
            return getBannerIndex(holder);
        }

        /**
         * The index is read from the holder, which the click handler sends as adIndex.
         */
        public String getBannerIndex(BannerHolder holder) {
            return String.valueOf(holder.getBannerIndex());
        }

        public boolean isEnabled() {
            return false;
        }
    }

    public static class ProviderTypeEvaluator implements AnalyticsEvaluator {

        @Override
        public String evaluate(Object param) {
            BannerHolder holder = (BannerHolder) param;
            return getProviderTypeName(holder);
        }

        public String getProviderTypeName(BannerHolder holder) {
            // A banner with no current provider is reported as the text "null"; otherwise the
            // provider type's enum name is used.
            AdsProvider banner = holder.getBanner().getCurrentProvider();
            if (banner == null) {
                return "null";
            }
            return banner.getType().name();
        }

        public boolean isEnabled() {
            return false;
        }
    }

    /**
     * Same as ProviderTypeEvaluator, but takes the banner itself instead of a holder.
     */
    public static class BannerProviderTypeEvaluator implements AnalyticsEvaluator {

        @Override
        public String evaluate(Object param) {
            AdvertisingBanner holder = (AdvertisingBanner) param;
            return getProviderTypeName(holder);
        }

        public String getProviderTypeName(AdvertisingBanner holder) {
            AdsProvider banner = holder.getCurrentProvider();
            if (banner == null) {
                return "null";
            }
            return banner.getType().name();
        }

        public boolean isEnabled() {
            return false;
        }
    }

    public static class DisclaimerTitleEvaluator implements AnalyticsEvaluator {

        @Override
        public String evaluate(Object param) {
            BannerHolder holder = (BannerHolder) param;
            return getDisclaimerTitleValue(holder);
        }

        /**
         * Returns "null" without a provider, "true" or "false" for whether a carousel provider's
         * disclaimer title is non-empty, and an empty string for other provider types.
         */
        public String getDisclaimerTitleValue(BannerHolder holder) {
            AdsProvider provider = holder.getBanner().getCurrentProvider();
            if (provider == null) {
                return "null";
            } else {
                if (provider.getType() == AdsProvider.Type.RB_SERVER_CAROUSEL) {
                    return String.valueOf(!TextUtils.isEmpty(provider.getDisclaimerTitle()));
                }
                return "";
            }
        }

        public boolean isEnabled() {
            return false;
        }
    }

    public static class DisclaimerDescriptionEvaluator implements AnalyticsEvaluator {

        @Override
        public String evaluate(Object param) {
            BannerHolder holder = (BannerHolder) param;
            return getDisclaimerDescriptionValue(holder);
        }

        /**
         * Same rule as the title evaluator, applied to the disclaimer description.
         */
        public String getDisclaimerDescriptionValue(BannerHolder holder) {
            AdsProvider provider = holder.getBanner().getCurrentProvider();
            if (provider == null) {
                return "null";
            } else {
                if (provider.getType() == AdsProvider.Type.RB_SERVER_CAROUSEL) {
                    return String.valueOf(!TextUtils.isEmpty(provider.getDisclaimerDescription()));
                }
                return "";
            }
        }

        public boolean isEnabled() {
            return false;
        }
    }

    public static class IsCardEvaluator implements AnalyticsEvaluator {

        @Override
        public String evaluate(Object param) {
            TrackAction action = (TrackAction) param;
            return isCardAction(action);
        }

        public String isCardAction(TrackAction action) {
            // "true" only when the tracked model of the action is an AdsCard, for example a click
            // on a card within a banner.
            return String.valueOf(action.getTrackModel() instanceof AdsCard);
        }

        public boolean isEnabled() {
            return false;
        }
    }
}
