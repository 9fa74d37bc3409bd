/*
 * Presents several child RecyclerView adapters as one list, using an AdapterItemSource to map each
 * absolute position to a child index and a position inside that child. View types, item ids and
 * binding are resolved through that mapping and then delegated to the chosen child. Types and ids
 * also carry the child index, so values that RecyclerView hands back reach the same child.
 * Observers live in the converter, and attach and detach events reach every child.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.util.ErrorInfoBuilder;
import ru.pelraro.util.ErrorReporter;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "AbstractCompositeAdapter")
public abstract class CompositeAdapter<S> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final Log LOG = Log.getLog(CompositeAdapter.class);

    /**
     * Field initializers run before this body, so mAdapters already exists when addAdapters is
     * called.
     */
    @SuppressWarnings("unchecked")
    protected CompositeAdapter(AdapterItemSource positionConverter, @Nullable S data,
                               RecyclerView.Adapter<? extends ItemSelectionListener>... adapters) {
        mPositionConverter = positionConverter;
        mData = data;
        addAdapters(adapters);
    }

    /**
     * Use this constructor if your composite adapter does not have data set at all.
     */
    @SuppressWarnings("unchecked")
    @SafeVarargs
    public CompositeAdapter(final AdapterItemSource positionConverter,
                            final RecyclerView.Adapter<? extends ItemSelectionListener>... adapters) {
        // getData returns null for adapters built this way.
        this(positionConverter, null, adapters);
    }

    /**
     * A child's list index is the adapter type the converter must report for it, so the order of
     * adding matters.
     */
    public final void addAdapters(RecyclerView.Adapter<? extends ItemSelectionListener>... adapters) {
        mAdapters.addAll(Arrays.asList(adapters));
    }

    private final List<RecyclerView.Adapter<? extends ItemSelectionListener>> mAdapters = new ArrayList<>();

    private final AdapterItemSource mPositionConverter;

    @Nullable
    private final S mData;

    protected AdapterItemSource getPositionConverter() {
        return mPositionConverter;
    }

    @Nullable
    public S getData() {
        return mData;
    }

    /**
     * Observers go to the converter instead of the base adapter's own observable, so RecyclerView
     * hears of changes only through the converter's listeners.
     */
    @Override
    public void registerAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        getPositionConverter().addListener(observer);
    }

    @Override
    public void unregisterAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        getPositionConverter().removeListener(observer);
    }

    public void invalidatePositions() {
        getPositionConverter().invalidate();
    }

    /**
     * Sums the children's own counts without consulting the converter, so both must describe the
     * same layout.
     */
    @Override
    public int getItemCount() {
        int count = 0;
        for (RecyclerView.Adapter<? extends ItemSelectionListener> adapter : getAdapters()) {
            count += adapter.getItemCount();
        }
        return count;
    }

    /**
     * Finds the first 10000-wide block that holds the type: for 20003 the checks see 20003, then
     * 10003, then 3, giving index 2. A type past the last block falls back to 0.
     */
    private int findAdapterIndex(final int viewType) {
        final int size = getAdapters().size();
        for (int i = 0; i < size; i++) {
            if (viewType - i * 10000 < 10000) {
                return i;
            }
        }
        return 0;
    }

    /**
     * A child at index 2 returning type 3 gives 20003. Child types must stay below 10000 for
     * findAdapterIndex to route them back to the right child.
     */
    @Override
    public int getItemViewType(int absolutePosition) {
        AdapterPositionInfo positionInfo = getPositionConverter().getItemAt(absolutePosition);
        RecyclerView.Adapter adapter = getAdapters().get(positionInfo.getAdapterType());
        int adapterOffset = (positionInfo.getAdapterType()) * 10000;
        int relativePosition = positionInfo.getRelativePosition();
        try {
            return adapter.getItemViewType(relativePosition) + adapterOffset;
        } catch (IndexOutOfBoundsException e) {
            final Context context = getContext();
            if (context != null) {
                ErrorReporter.from(context.getApplicationContext(), "CompositeAdapterIndexOutOfBounds").report("IndexOutOfBoundsException while getting item view type",
                        ErrorInfoBuilder.combine(
                                ErrorInfoBuilder.text("Absolute position: " + absolutePosition),
                                ErrorInfoBuilder.text("Relative position: " + relativePosition),
                                ErrorInfoBuilder.text("Item count: " + adapter.getItemCount()),
                                ErrorInfoBuilder.text("Position converter state: " + getPositionConverter()),
                                ErrorInfoBuilder.deviceInfo(context)));
            }
            return adapter.getItemViewType(0) + adapterOffset;
        }
    }

    /**
     * The child index goes into the upper 32 bits, so equal ids from different children stay
     * distinct.
     */
    @Override
    public long getItemId(int position) {
        AdapterPositionInfo positionInfo = getPositionConverter().getItemAt(position);
        int adapterType = positionInfo.getAdapterType();
        int relativePosition = positionInfo.getRelativePosition();
        long id = getAdapters().get(adapterType).getItemId(relativePosition);
        return id + getAdapterOffset(adapterType);
    }

    /**
     * Keeps the low 32 bits, which removes the adapter offset added by getItemId. For example,
     * 4294967301 becomes 5.
     */
    public static long maskItemId(long id) {
        final long maskMask = 0xffffffffL;
        return id & maskMask;
    }

    /**
     * Child 2 gives 2 << 32 = 8589934592.
     */
    private long getAdapterOffset(int adapterType) {
        return ((long) adapterType) << 32;
    }

    /**
     * Strips the owner's 10000 block, and one more, from the type before asking that child. The
     * new holder must implement ItemSelectionListener, or the cast throws ClassCastException.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int adapterIndex = findAdapterIndex(viewType);
        int offset = adapterIndex * 10000;
        RecyclerView.ViewHolder viewHolder = getAdapters().get(adapterIndex).onCreateViewHolder(parent, viewType - offset - 1);
        ((ItemSelectionListener) viewHolder).onItemDeselected(offset);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int absolutePosition) {
        AdapterPositionInfo positionInfo = getPositionConverter().getItemAt(absolutePosition);
        int adapterIndex = positionInfo.getAdapterType();
        int relativePosition = positionInfo.getRelativePosition();
        // The raw cast is needed because the children hold different holder types.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) (RecyclerView.Adapter) getAdapters().get(adapterIndex);
        bindAdapterViewHolder(adapter, viewHolder, relativePosition);
    }

    /**
     * Overridable hook: the holder receives its relative position through onItemSelected before
     * the child binds it.
     */
    protected <T extends RecyclerView.ViewHolder> void bindAdapterViewHolder(RecyclerView.Adapter<?> adapter, T viewHolder, int relativePosition) {
        ((ItemSelectionListener) viewHolder).onItemSelected(relativePosition);
        ((RecyclerView.Adapter<T>) adapter).onBindViewHolder(viewHolder, relativePosition);
    }

    protected List<RecyclerView.Adapter<? extends ItemSelectionListener>> getAdapters() {
        return mAdapters;
    }

    /**
     * RecyclerView calls only this adapter's hook, and the forwarding lets each child run its own
     * as well.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        for (RecyclerView.Adapter<? extends ItemSelectionListener> adapter : mAdapters) {
            adapter.onAttachedToRecyclerView(recyclerView);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        for (RecyclerView.Adapter<? extends ItemSelectionListener> adapter : mAdapters) {
            adapter.onDetachedFromRecyclerView(recyclerView);
        }
    }

    /**
     * Subclasses override this to turn on the error report in getItemViewType.
     */
    @Nullable
    protected Context getContext() {
        return null;
    }
}
