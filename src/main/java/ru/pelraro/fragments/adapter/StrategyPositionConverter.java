package ru.pelraro.fragments.adapter;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Lays out the rows of several adapters as one list. The rows of the base adapter come in their
 * own order; the rows of every other adapter are put at the positions its strategy names, the
 * adapters with the lower delta first. The delta is also the adapter's index in the combined list.
 */
public class StrategyPositionConverter implements AdapterItemSource {

    /**
     * Gives the id by which a row of one adapter is known in the combined list.
     */
    public abstract static class AdapterIdProvider<VH, ID extends Comparable> {

        private final RecyclerView.Adapter<?> mAdapter;

        public AdapterIdProvider(RecyclerView.Adapter<?> adapter) {
            mAdapter = adapter;
        }

        public RecyclerView.Adapter<?> getAdapter() {
            return mAdapter;
        }

        public int getItemCount() {
            return mAdapter == null ? 0 : mAdapter.getItemCount();
        }

        public abstract ID getCustomId(int index);
    }

    public abstract static class CustomIdConverter<VH, ID extends Comparable> extends AdapterIdProvider<VH, ID> {

        public CustomIdConverter(RecyclerView.Adapter<?> adapter) {
            super(adapter);
        }
    }

    /**
     * Rows known by their adapter's item ids.
     */
    public static class DefaultIdProvider extends AdapterIdProvider<Object, Long> {

        public DefaultIdProvider(RecyclerView.Adapter<?> adapter) {
            super(adapter);
        }

        @Override
        public Long getCustomId(int index) {
            return getAdapter().getItemId(index);
        }
    }

    private static class StrategyEntry {
        final AdapterIdProvider<?, ?> converter;
        final SnapController strategy;

        StrategyEntry(AdapterIdProvider<?, ?> converter, SnapController strategy) {
            this.converter = converter;
            this.strategy = strategy;
        }
    }

    private final AdapterIdProvider<?, ?> mBaseConverter;
    private final BaseSortStrategy mSortStrategy;
    private final Map<Integer, StrategyEntry> mStrategies = new TreeMap<>();
    private final List<RecyclerView.AdapterDataObserver> mObservers = new ArrayList<>();
    private List<AdapterPositionInfo> mItems = new ArrayList<>();
    private final Set<RecyclerView.Adapter<?>> mObserved = new HashSet<>();
    /**
     * While the combined list is observed, so are the base adapter and each strategy's adapter:
     * their whole-list changes (a view mode switched in the settings, a plate's next step or its
     * close) and their rows inserted, removed or changed (a banner with no ad removed) lay the rows
     * out again.
     */
    private final RecyclerView.AdapterDataObserver mAdapterObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            refresh();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            refresh();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            refresh();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            refresh();
        }
    };

    public StrategyPositionConverter(AdapterIdProvider<?, ?> baseConverter, BaseSortStrategy sortStrategy) {
        mBaseConverter = baseConverter;
        mSortStrategy = sortStrategy;
    }

    public void addStrategy(int delta, AdapterIdProvider<?, ?> converter, SnapController strategy) {
        mStrategies.put(delta, new StrategyEntry(converter, strategy));
        observe(converter.getAdapter());
    }

    private void observe(RecyclerView.Adapter<?> adapter) {
        if (adapter != null && !mObservers.isEmpty() && mObserved.add(adapter)) {
            adapter.registerAdapterDataObserver(mAdapterObserver);
        }
    }

    /**
     * Drops the rows laid out so far; the strategies stay (one a delta, so adding one again
     * replaces it) and the next refresh lays the rows out with them.
     */
    public void clearStrategies() {
        mItems = new ArrayList<>();
    }

    /**
     * Lays the rows out again and tells the observers that the whole list changed.
     */
    @SuppressWarnings("unchecked")
    public void refresh() {
        List<AdapterPositionInfo> items = new ArrayList<>();
        for (int i = 0; i < mBaseConverter.getItemCount(); i++) {
            items.add(mSortStrategy.createPositionKey(asCustomIdConverter(mBaseConverter), i, 0, mBaseConverter.getCustomId(i)));
        }
        for (Map.Entry<Integer, StrategyEntry> entry : mStrategies.entrySet()) {
            StrategyEntry strategyEntry = entry.getValue();
            if (!strategyEntry.strategy.isAttached()) {
                continue;
            }
            List<Integer> positions = strategyEntry.strategy.findSnapPositions(
                    (RecyclerView.Adapter<? extends ItemSelectionListener>) strategyEntry.converter.getAdapter());
            int count = Math.min(positions.size(), strategyEntry.converter.getItemCount());
            for (int i = 0; i < count; i++) {
                int position = positions.get(i);
                // A position past the end of the list so far is not reached: the row stays out.
                if (position < 0 || position > items.size()) {
                    continue;
                }
                items.add(position, new AdapterPositionInfo(i, entry.getKey(), strategyEntry.converter.getCustomId(i)));
            }
        }
        mItems = items;
        invalidate();
    }

    private static CustomIdConverter<?, ?> asCustomIdConverter(final AdapterIdProvider<?, ?> provider) {
        if (provider instanceof CustomIdConverter) {
            return (CustomIdConverter<?, ?>) provider;
        }
        return new CustomIdConverter<Object, Comparable>(provider.getAdapter()) {
            @Override
            public Comparable getCustomId(int index) {
                return provider.getCustomId(index);
            }
        };
    }

    public int size() {
        return mItems.size();
    }

    public int getCount() {
        return mItems.size();
    }

    @Override
    public AdapterPositionInfo getItemAt(int position) throws IndexOutOfBoundsException {
        return mItems.get(position);
    }

    @Override
    public void invalidate() {
        for (RecyclerView.AdapterDataObserver observer : new ArrayList<>(mObservers)) {
            observer.onChanged();
        }
    }

    @Override
    public void addListener(RecyclerView.AdapterDataObserver listener) {
        if (!mObservers.contains(listener)) {
            mObservers.add(listener);
        }
        observe(mBaseConverter.getAdapter());
        for (StrategyEntry entry : mStrategies.values()) {
            observe(entry.converter.getAdapter());
        }
    }

    @Override
    public void removeListener(RecyclerView.AdapterDataObserver listener) {
        if (mObservers.remove(listener) && mObservers.isEmpty()) {
            for (RecyclerView.Adapter<?> adapter : mObserved) {
                adapter.unregisterAdapterDataObserver(mAdapterObserver);
            }
            mObserved.clear();
        }
    }

    @Override
    public void clear() {
        mObservers.clear();
        for (RecyclerView.Adapter<?> adapter : mObserved) {
            adapter.unregisterAdapterDataObserver(mAdapterObserver);
        }
        mObserved.clear();
    }
}
