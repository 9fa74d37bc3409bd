/*
 * Merges a mail list adapter, a banners adapter, an optional meta-threads adapter and any extra
 * adapters into one RecyclerView list. A MailsListPositionsConverter decides which child adapter
 * and row each merged position maps to. Each child is placed by a position strategy registered
 * under a delta: 1 for the banner interval built from advertising settings, 2 for the fixed
 * meta-thread positions, and 3 upward for extra entries passed at construction. The constructors
 * wire the AdPositionStrategy data object to each child's quick-action, selection and banner
 * callbacks. Banner content, meta-thread and banner-removal events make the wrapper recompute the
 * layout through refresh, and banner content changes and removals also send analytics events
 * through the mail adapter's context.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.analytics.AnalyticsEvaluator;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.fragments.adapter.metathreads.MetaThreadsAdapter;
import ru.pelraro.fragments.view.quickactions.QuickActionsAdapter;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.AdvertisingSettings;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.mailbox.content.MailListItem;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MetaThread;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "BannersAdapterWrapper", logLevel = Level.D)
public class BannersAdapterWrapper extends CompositeAdapter<AdPositionStrategy> implements BannersAdapter.BannerRemovalListener, AdPositionStrategy.MetaThreadsListener, AdPositionStrategy.BannersContentListener {

    /**
     * Pairs an extra child adapter with the snap strategy that places its rows and the id provider
     * used for them; a wrapper constructor reads both once, when it builds its position converter.
     */
    public static class AdapterEntry {

        private StrategyPositionConverter.AdapterIdProvider positionConverter;
        private RecyclerView.Adapter<? extends BaseViewHolder> adapter;
        private SnapController strategy;

        public AdapterEntry(RecyclerView.Adapter<? extends BaseViewHolder> adapter) {
            this.adapter = adapter;
            // Defaults used when setStrategy is never called: a BannerPosition built with zeros,
            // and an id provider taking ids from the adapter itself.
            this.strategy = new BannerPosition(0, 0);
            this.positionConverter = new StrategyPositionConverter.DefaultIdProvider(this.adapter);
        }

        /**
         * Must be called before the entry is passed to a wrapper constructor, because
         * buildPositionStrategy registers the strategy object it reads at that point and a later
         * replacement is never registered.
         */
        public void setStrategy(SnapController strategy) {
            this.strategy = strategy;
        }

        public RecyclerView.Adapter<? extends BaseViewHolder> getAdapter() {
            return adapter;
        }

        public SnapController getStrategy() {
            return strategy;
        }

        public StrategyPositionConverter.AdapterIdProvider getPositionConverter() {
            return positionConverter;
        }
    }

    private static final Log LOG = Log.getLog(BannersAdapterWrapper.class);

    private BaseMailMessagesAdapter<?, ?> mailAdapter;
    private BannersAdapter bannersAdapter;
    @Nullable private MetaThreadsAdapter metaThreadsAdapter;

    /**
     * Holds the last visible range the banner strategy reports, so onBannerRemoved can say whether
     * a removed banner was on screen.
     */
    private final VisibleRangeTracker visibleRange = new VisibleRangeTracker();
    /**
     * One instance is registered at delta 2 and then changed in place by onMetaThreadsChanged, so
     * new positions and a new threshold take effect without registering the strategy again.
     */
    @NonNull private FixedPositionsStrategy metaThreadState = new FixedPositionsStrategy();

    /**
     * Builds the id provider for mail rows. Thread representations and meta threads are keyed by
     * their last message id, and all other items by their own id.
     */
    private static <T extends BaseMailMessagesAdapter<?, ?>> StrategyPositionConverter.AdapterIdProvider createMailIdConverter(T mailAdapter) {
        return new StrategyPositionConverter.AdapterIdProvider(mailAdapter) {
            @Override
            public Comparable<?> getCustomId(int index) {
                MailListItem mailListItem = ((BaseMailMessagesAdapter<?, ?>)getAdapter()).getItem(index);
                if (mailListItem instanceof MailThreadRepresentation) {
                    return ((MailThreadRepresentation)mailListItem).getLastMessageId();
                } else if (mailListItem instanceof MetaThread) {
                    return ((MetaThread)mailListItem).getLastMessageId();
                }
                // The id is cast to Comparable, so an id type that is not Comparable fails here
                // with a ClassCastException.
                return (Comparable<?>) mailListItem.getId();
            }
        };
    }

    /**
     * Creates the converter with the given id provider and sort strategy, then registers each
     * extra entry under delta 3 plus its index, so two entries get deltas 3 and 4; deltas 1 and 2
     * stay free for the banner and meta-thread strategies added later.
     */
    private static AdapterItemSource buildPositionStrategy(StrategyPositionConverter.AdapterIdProvider positionConverter, AdapterEntry[] adapterEntries, BaseSortStrategy sortStrategy) {
        MailsListPositionsConverter positionsConverter = new MailsListPositionsConverter(positionConverter, sortStrategy);
        for(int i = 0; i < adapterEntries.length; i++) {
            positionsConverter.addStrategy(3 + i, adapterEntries[i].getPositionConverter(), adapterEntries[i].getStrategy());
        }
        return positionsConverter;
    }

    @Override
    protected AdapterItemSource getPositionConverter() {
        return getStrategyAdapter();
    }

    /**
     * Every public constructor ends here. The super call receives a fresh AdPositionStrategy as
     * data, and getData returns it to the setters. setMailAdapter then attaches the mail adapter's
     * callbacks, and the first refresh lays out the list before any banners or meta-threads
     * adapter is set.
     */
    private BannersAdapterWrapper(BaseMailMessagesAdapter<?, ?> mailAdapter, AdapterItemSource positionsConverter, RecyclerView.Adapter<? extends BaseViewHolder>... concreteAdapters) {
        super(positionsConverter, new AdPositionStrategy(), concreteAdapters);
        // Stable ids are enabled exactly when the mail adapter has them.
        setHasStableIds(mailAdapter.hasStableIds());
        setMailAdapter(mailAdapter);
        getStrategyAdapter().refresh();
    }

    /**
     * The arguments match the constructor that takes an id provider and entries, so this delegates
     * there with a default BaseSortStrategy and without banners or meta-thread adapters.
     */
    public BannersAdapterWrapper(BaseMailMessagesAdapter<?, ?> mailAdapter, AdapterEntry... adapterEntries) {
        this(mailAdapter, createMailIdConverter(mailAdapter), adapterEntries);
    }

    /**
     * Delegates to the constructor that takes an id provider plus banners and meta-threads
     * adapters, passing the mail id converter, and that constructor adds a default
     * BaseSortStrategy.
     */
    public BannersAdapterWrapper(BaseMailMessagesAdapter<?, ?> mailAdapter, BannersAdapter bannersAdapter, MetaThreadsAdapter metaThreadsAdapter, AdapterEntry... adapterEntries) {
        this(mailAdapter, createMailIdConverter(mailAdapter), bannersAdapter, metaThreadsAdapter, adapterEntries);
    }

    public BannersAdapterWrapper(BaseMailMessagesAdapter<?, ?> mailAdapter, BannersAdapter bannersAdapter, MetaThreadsAdapter metaThreadsAdapter, BaseSortStrategy sortStrategy, AdapterEntry... adapterEntries) {
        this(mailAdapter, buildPositionStrategy(createMailIdConverter(mailAdapter), adapterEntries, sortStrategy),
                collectAdaptersWithBanners(mailAdapter, bannersAdapter, metaThreadsAdapter, adapterEntries));
        // Banner and meta-thread wiring runs only after the private constructor returns, so its
        // first refresh runs without the delta 2 meta-thread strategy.
        setBannersAdapter(bannersAdapter);
        setMetaThreadsAdapter(metaThreadsAdapter);
    }

    public BannersAdapterWrapper(BaseMailMessagesAdapter<?, ?> mailAdapter, StrategyPositionConverter.AdapterIdProvider positionConverter, BannersAdapter bannersAdapter, MetaThreadsAdapter metaThreadsAdapter, BaseSortStrategy sortStrategy, AdapterEntry... adapterEntries) {
        this(mailAdapter, buildPositionStrategy(positionConverter, adapterEntries, sortStrategy),
                collectAdaptersWithBanners(mailAdapter, bannersAdapter, metaThreadsAdapter, adapterEntries));
        setBannersAdapter(bannersAdapter);
        setMetaThreadsAdapter(metaThreadsAdapter);
    }

    public BannersAdapterWrapper(BaseMailMessagesAdapter<?, ?> mailAdapter, StrategyPositionConverter.AdapterIdProvider positionConverter, AdapterEntry... adapterEntries) {
        this(mailAdapter, buildPositionStrategy(positionConverter, adapterEntries, new BaseSortStrategy()),
                collectAdapters(mailAdapter, adapterEntries));
    }

    public BannersAdapterWrapper(BaseMailMessagesAdapter<?, ?> mailAdapter, StrategyPositionConverter.AdapterIdProvider positionConverter, BannersAdapter bannersAdapter, MetaThreadsAdapter metaThreadsAdapter, AdapterEntry... adapterEntries) {
        this(mailAdapter, buildPositionStrategy(positionConverter, adapterEntries, new BaseSortStrategy()),
                collectAdaptersWithBanners(mailAdapter, bannersAdapter, metaThreadsAdapter, adapterEntries));
        setBannersAdapter(bannersAdapter);
        setMetaThreadsAdapter(metaThreadsAdapter);
    }

    /**
     * Registers the mail adapter on the shared strategy as a quick-action and selection source and
     * gives it a listener that forwards its quick-action changes. If getData returns null, only
     * the field is updated.
     */
    public void setMailAdapter(BaseMailMessagesAdapter<?, ?> mailAdapter) {
        this.mailAdapter = mailAdapter;
        AdPositionStrategy strategy = getData();
        if(strategy != null) {
            strategy.setQuickActionsAdapter(mailAdapter);
            strategy.setSelectionCallbacks(mailAdapter);
            mailAdapter.setQuickActionListener(new QuickActionsListener(mailAdapter));
        }
    }

    /**
     * Moves the removal listener from any previous banners adapter to the new one. It then routes
     * the strategy's injector, command, click, position, load and content callbacks to the banners
     * adapter.
     */
    private void setBannersAdapter(BannersAdapter bannersAdapter) {
        if(this.bannersAdapter != null) {
            this.bannersAdapter.removeRemovalListener(this);
        }
        this.bannersAdapter = bannersAdapter;
        if(this.bannersAdapter != null) {
            this.bannersAdapter.addRemovalListener(this);
            AdPositionStrategy strategy = getData();
            if(strategy != null) {
                strategy.setBannerInjector(new AdPositionStrategy.BannerInjector(getStrategyAdapter(), bannersAdapter));
                // The strategy reports visible ranges into visibleRange, which onBannerRemoved
                // reads later.
                strategy.setVisibleRangeListener(visibleRange);
                strategy.setQuickActionsAdapter(bannersAdapter);
                strategy.setCommandDelegate(bannersAdapter);
                strategy.setSelectionCallbacks(bannersAdapter);
                strategy.setBannersContentListener(bannersAdapter);
                strategy.setItemClickListener(bannersAdapter);
                // The wrapper is set as banners content listener right after the banners adapter,
                // so onBannersContentChanged receives content updates.
                strategy.setBannersContentListener(this);
                strategy.setPositionChangeListener(bannersAdapter);
                strategy.setBannerLoadListener(bannersAdapter);
                strategy.setAdLoadListener(bannersAdapter);
                bannersAdapter.setQuickActionListener(new QuickActionsListener(bannersAdapter));
            }
        }
    }

    public BannersAdapter getBannersAdapter() {
        return bannersAdapter;
    }

    /**
     * Converts the banner's position to its index in the merged list and reports whether that
     * index lies in the last visible range; the index sent to analytics is one-based.
     */
    @Override
    public void onBannerRemoved(AdvertisingBanner banner, int pos) {
        int indexInAdapter = getStrategyAdapter().getAdPositionFor(pos);
        // Example: the banner at pos 2 is removed, maps to merged index 9, and rows 4 to 12 are
        // visible, so the event logs onScreen true and index 3.
        trackSpinnerHidden(visibleRange.isInRange(indexInAdapter), pos + 1);
    }

    /**
     * Only a non-null adapter with non-null strategy data registers the wrapper for meta-thread
     * changes and adds the fixed-position strategy. With a null adapter, the field is stored and
     * onMetaThreadsChanged ignores every change.
     */
    private void setMetaThreadsAdapter(MetaThreadsAdapter metaThreadsAdapter) {
        this.metaThreadsAdapter = metaThreadsAdapter;
        AdPositionStrategy strategy = getData();
        if(strategy != null && this.metaThreadsAdapter != null) {
            strategy.setMetaThreadsListener(this);
            strategy.setQuickActionsAdapter(metaThreadsAdapter);
            strategy.setSelectionCallbacks(metaThreadsAdapter);
            metaThreadsAdapter.setQuickActionListener(new QuickActionsListener(metaThreadsAdapter));
            // Meta-thread rows are keyed by the adapter's item id and placed by the shared
            // metaThreadState under delta 2.
            getStrategyAdapter().addStrategy(2, new StrategyPositionConverter.AdapterIdProvider(metaThreadsAdapter) {
                @Override
                public Comparable getCustomId(int index) {
                    return getAdapter().getItemId(index);
                }
            }, metaThreadState);
        }
    }

    public void applySettings(AdvertisingSettings advertisingSettings) {
        // The banner interval strategy is added again with delta 1, which replaces the one
        // there. Calling this repeatedly therefore does not stack banner strategies.
        getStrategyAdapter().clearStrategies();
        // Banner rows are keyed by the banners adapter's item id, boxed as a Long.
        getStrategyAdapter().addStrategy(1, new StrategyPositionConverter.AdapterIdProvider(bannersAdapter) {
            @Override
            public Comparable getCustomId(int index) {
                return getItemIdAt(index);
            }

            public Long getItemIdAt(int index) {
                return getAdapter().getItemId(index);
            }
        }, new IntervalPositionStrategy(advertisingSettings.getFirstPosition(), advertisingSettings.getInterval(), advertisingSettings.getLetterInjectionMin()));
        getStrategyAdapter().refresh();
        getStrategyAdapter().setSettings(advertisingSettings);
    }

    /**
     * Registers a strategy under a delta the caller picks. The wrapper itself uses delta 1 for
     * banners, 2 for meta-threads and 3 upward for constructor entries.
     */
    public void addPositionStrategy(int delta, StrategyPositionConverter.AdapterIdProvider<? extends BaseViewHolder, ? extends Comparable> converter, SnapController strategy) {
        getStrategyAdapter().addStrategy(delta, converter, strategy);
    }

    /**
     * Runs the same clear-then-refresh sequence as onMetaThreadsChanged, without changing
     * meta-thread positions, the threshold or the threads.
     */
    public void refreshStrategy() {
        getStrategyAdapter().clearStrategies();
        getStrategyAdapter().refresh();
    }

    /**
     * The mail adapter is always first in the array, followed by each entry's adapter in the given
     * order.
     */
    private static RecyclerView.Adapter<? extends BaseViewHolder>[] collectAdapters(BaseMailMessagesAdapter<?, ?> mailAdapter, AdapterEntry... adapterEntries) {
        List<RecyclerView.Adapter> adapters = new ArrayList<>();
        adapters.add(mailAdapter);
        return appendAdapters(adapters, adapterEntries);
    }

    /**
     * The order is mail, banners, meta-threads, then each entry's adapter; a null meta-threads
     * adapter is still added in its slot.
     */
    private static RecyclerView.Adapter<? extends BaseViewHolder>[] collectAdaptersWithBanners(BaseMailMessagesAdapter<?, ?> mailAdapter, BannersAdapter bannersAdapter, MetaThreadsAdapter metaThreadsAdapter, AdapterEntry... adapterEntries) {
        List<RecyclerView.Adapter> adapters = new ArrayList<>();
        adapters.add(mailAdapter);
        adapters.add(bannersAdapter);
        adapters.add(metaThreadsAdapter);
        return appendAdapters(adapters, adapterEntries);
    }

    private static RecyclerView.Adapter<? extends BaseViewHolder>[] appendAdapters(List<RecyclerView.Adapter> adapters, AdapterEntry... adapterEntries) {
        for(AdapterEntry entry : adapterEntries) {
            adapters.add(entry.getAdapter());
        }
        return adapters.toArray(new RecyclerView.Adapter[adapters.size()]);
    }

    /**
     * Returns the merged-list index of the banner at itemIndex, the same lookup used by
     * onBannerRemoved and the case evaluator, which treats a negative result as a banner with no
     * place.
     */
    public int findAdapterIndex(int itemIndex) {
        return getStrategyAdapter().getAdPositionFor(itemIndex);
    }

    public List<Integer> getPositionsInRange(int start, int end) {
        return getStrategyAdapter().getAdPositions(start, end);
    }

    protected MailsListPositionsConverter getStrategyAdapter() {
        return (MailsListPositionsConverter) super.getPositionConverter();
    }

    /**
     * At one past the last item, the id is Long.MIN_VALUE instead of a lookup in a child adapter;
     * every other position uses the composite's mapping.
     */
    @Override
    public long getItemId(int position) {
        if (position == getItemCount()) {
            return Long.MIN_VALUE;
        }
        return super.getItemId(position);
    }

    /**
     * The count is the converter's size, so it covers the rows of every child adapter as the
     * strategies lay them out.
     */
    @Override
    public int getItemCount() {
        return getStrategyAdapter().size();
    }

    @Override
    @Nullable
    protected Context getContext() {
        return getAdapterContext();
    }

    /**
     * The context always comes from the mail adapter, which the private constructor sets before
     * any other call, and both analytics methods depend on it.
     */
    Context getAdapterContext() {
        return mailAdapter.getContext();
    }

    /**
     * Applies the new settings first, so the display case is judged against the list laid out with
     * them. It then logs one Ad_Case_State event with the display case, the settings hash and the
     * closed banner indexes.
     */
    @Analytics
    @Override
    public void onBannersContentChanged(BannersContent bannersContent) {
        applySettings(bannersContent.getSettings());
        Context context = getAdapterContext();
        Map<String, String> params = new LinkedHashMap<>();

        AdCaseEvaluator hasPositionedBannerEvaluator = new AdCaseEvaluator(getBannersAdapterWrapper());
        params.put("adDisplayCase", String.valueOf(hasPositionedBannerEvaluator.getAdDisplayCase(bannersContent)));
        boolean skipAnalytics = hasPositionedBannerEvaluator.isCaseResolved();

        SettingsHashEvaluator settingsHashEvaluator = new SettingsHashEvaluator();
        params.put("bannerSettingsHash", String.valueOf(settingsHashEvaluator.hashSettings(bannersContent)));
        // Each of the three evaluators returns false from its check, so skipAnalytics stays false
        // and the event is skipped only when the context is AnalyticsAware.
        skipAnalytics = skipAnalytics || settingsHashEvaluator.hasSettingsHash();

        ClosedBannersEvaluator closedBannersEvaluator = new ClosedBannersEvaluator();
        params.put("closedBanners", String.valueOf(closedBannersEvaluator.closedBannerIndexes(bannersContent)));
        skipAnalytics = skipAnalytics || closedBannersEvaluator.hasClosedBanners();

        if(!skipAnalytics && !(context instanceof AnalyticsAware)) {
            AnalyticsTracker.from(context).logEvent("Ad_Case_State", params);
        }
    }

    @Keep
    private BannersAdapterWrapper getBannersAdapterWrapper() {
        return BannersAdapterWrapper.this;
    }

    /**
     * Does nothing when no meta-threads adapter was set.
     */
    @Override
    public void onMetaThreadsChanged(List<MetaThread> threads, List<Integer> metaThreadPositions, int dateThreshold) {
        if(metaThreadsAdapter != null) {
            // The rows laid out so far are dropped, and the strategies stay, before the fixed
            // meta-thread positions and threshold change. The threads are swapped before refresh,
            // so the recomputed layout sees the new data.
            getStrategyAdapter().clearStrategies();
            metaThreadState.setPositions(metaThreadPositions);
            metaThreadState.setThreshold(dateThreshold);
            metaThreadsAdapter.setThreads(threads);
            getStrategyAdapter().refresh();
        }
    }

    /**
     * Each child adapter gets one of these with itself as source. It mirrors quick-action changes
     * into the shared strategy and, on activation, asks every other quick-action adapter to
     * refresh.
     */
    private class QuickActionsListener implements QuickActionsAdapter.QuickActionListener<QuickActionsAdapter.QuickActionItem> {

        private final RecyclerView.Adapter<?> source;

        QuickActionsListener(@NonNull RecyclerView.Adapter<?> source) {
            this.source = source;
        }

        @Override
        public void onQuickActionChanged(boolean isActive, QuickActionsAdapter.QuickActionItem actionItem) {
            AdPositionStrategy strategy = getData();
            if(strategy != null) {
                if (isActive) {
                    strategy.addQuickAction(actionItem);
                } else {
                    strategy.removeQuickAction(actionItem);
                }
            }
            // Only activation triggers a refresh; the source adapter and adapters that are not
            // QuickActionsAdapter are passed over.
            if(isActive) {
                for (RecyclerView.Adapter adapter : getAdapters()) {
                    if (adapter == source || !(adapter instanceof QuickActionsAdapter)) {
                        continue;
                    }
                    ((QuickActionsAdapter) adapter).refreshQuickActions();
                }
            }
        }
    }

    /**
     * Stores the inclusive range last reported by the strategy; a reset keeps the old bounds.
     */
    private static class VisibleRangeTracker implements AdPositionStrategy.VisibleRangeListener {

        private int firstVisible;
        private int lastVisible;

        @Override
        public void onVisibleRangeChanged(int firstVisibleItem, int lastVisibleItem) {
            firstVisible = firstVisibleItem;
            lastVisible = lastVisibleItem;
        }

        @Override
        public void onRangeReset() {
            // do nothing
        }

        /**
         * Both bounds start at -1, so before the first report only position -1 counts as in range.
         */
        private VisibleRangeTracker() {
            firstVisible = -1;
            lastVisible = -1;
        }

        /**
         * Example: with firstVisible 4 and lastVisible 12, positions 4 and 12 are in range and 13
         * is not.
         */
        private boolean isInRange(int position) {
            return position >= firstVisible && position <= lastVisible;
        }
    }

    /**
     * Logs AdSpinerHided_Event with the on-screen flag and the one-based index, unless the context
     * is AnalyticsAware.
     */
    @Analytics
    private void trackSpinnerHidden(boolean isOnScreen, int pos) {
        Context context = getAdapterContext();
        Map<String, String> spinnerHidden = new LinkedHashMap<>();
        spinnerHidden.put("onScreen", String.valueOf(isOnScreen));
        spinnerHidden.put("index", String.valueOf(pos));

        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker.from(context).logEvent("AdSpinerHided_Event", spinnerHidden);
        }
    }

    /**
     * Sorts banner content into display cases: "1" when any banner has a place in the merged list;
     * otherwise "2" when the list is shorter than the first banner position, and "3" when it is
     * not.
     */
    static class AdCaseEvaluator implements AnalyticsEvaluator {
        private final BannersAdapterWrapper wrapper;

        AdCaseEvaluator(BannersAdapterWrapper wrapper) {
            this.wrapper = wrapper;
        }

        public String getAdDisplayCase(BannersContent bannersContent) {
            if(hasPositionedBanner(bannersContent)) {
                return "1";
            } else {
                // Example: with no banner placed, 4 rows and first position 6 give "2"; 6 rows
                // give "3", because an equal size does not count as shorter.
                int totalListSize = wrapper.getItemCount();
                int startOnPosition = bannersContent.getSettings().getFirstPosition();
                if(totalListSize < startOnPosition) {
                    return "2";
                }
                return "3";
            }
        }

        @Override
        public String evaluate(Object target) {
            return getAdDisplayCase((BannersContent) target);
        }

        /**
         * Checks indexes 0 up to the banner count minus one against the converter. The loop does
         * not stop at the first hit, and an empty banner list gives false.
         */
        private boolean hasPositionedBanner(BannersContent content) {
            boolean hasPositionedBanner = false;
            for(int i = 0; i < content.getBanners().size(); i++) {
                hasPositionedBanner |= wrapper.getStrategyAdapter().getAdPositionFor(i) >= 0;
            }
            return hasPositionedBanner;
        }

        public boolean isCaseResolved() {
            return false;
        }
    }

    /**
     * The hash is the settings object's own hashCode turned into a string, so equal hashes mean
     * only what that hashCode defines.
     */
    static class SettingsHashEvaluator implements AnalyticsEvaluator {
        public String hashSettings(BannersContent bannersContent) {
            return String.valueOf(bannersContent.getSettings().hashCode());
        }

        @Override
        public String evaluate(Object target) {
            return hashSettings((BannersContent) target);
        }

        public boolean hasSettingsHash() {
            return false;
        }
    }

    /**
     * Lists the zero-based indexes of banners whose close timestamp is positive.
     */
    static class ClosedBannersEvaluator implements AnalyticsEvaluator {

        @Override
        public String evaluate(Object target) {
            return closedBannerIndexes((BannersContent) target);
        }

        /**
         * Example: close timestamps 0, 17 and 3 give "1, 2, " with a trailing separator; when no
         * banner is closed, the result is an empty string.
         */
        public String closedBannerIndexes(BannersContent bannersContent) {
            StringBuilder builder = new StringBuilder();
            int index = 0;
            for(AdvertisingBanner banner : bannersContent.getBanners()) {
                if(banner.getCloseTimestamp() > 0) {
                    builder.append(index);
                    builder.append(", ");
                }
                index++;
            }
            return builder.toString();
        }

        public boolean hasClosedBanners() {
            return false;
        }
    }

}
