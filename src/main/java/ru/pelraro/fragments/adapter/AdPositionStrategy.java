/*
 * Keeps the listeners and callbacks that the screen and the combined list's adapters register, and
 * fans each event that reaches its public methods out to them. The set… methods fill either
 * nullable single slots or lists that hold each object once. Edit mode is the only state it acts
 * on: setEditMode tells the selection callbacks, the mail selection callbacks and the banner
 * listener, then asks for a new layout through invalidateBanners. Banner placement runs through
 * the BannerInjector, whose converter refresh recomputes positions before the position change
 * listener is told that mail items appeared. Events sent before a listener is set are dropped.
 */
package ru.pelraro.fragments.adapter;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.fragments.mailbox.BannerClickListenerProvider;
import ru.pelraro.fragments.view.quickactions.QuickActionsAdapter;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.mailbox.content.MetaThread;
import ru.pelraro.mailbox.content.TrackAction;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * The data of a combined mail list: it hands the list's events (edit mode, banner content, visible
 * range, quick actions) on to the adapters that make up the list.
 */
@LogConfig(logLevel = Level.D, logTag = "AdPositionStrategy")
public class AdPositionStrategy {

    /**
     * Only onBannerClose writes to this log.
     */
    private static final Log LOG = Log.getLog(AdPositionStrategy.class);

    /**
     * Implemented by the screen that holds the combined list.
     */
    public interface Listener {
    }

    /**
     * Kept in its own slot as well as in mBannerClickCallbacks, so setting a new one can take the
     * old one out of that list.
     */
    public interface BannerClickListener extends BannerClickCallback {
    }

    public interface MetaThreadsListener {
        void onMetaThreadsChanged(List<MetaThread> threads, List<Integer> metaThreadPositions, int dateThreshold);
    }

    public interface BannersContentListener {
        void onBannersContentChanged(BannersContent bannersContent);
    }

    /**
     * onRangeReset comes from both clearBanners and onBannerClose.
     */
    public interface VisibleRangeListener {
        void onVisibleRangeChanged(int firstVisibleItem, int lastVisibleItem);

        void onRangeReset();
    }

    /**
     * Puts the banners into the combined list and takes them out again.
     */
    public static class BannerInjector {

        /**
         * Both are needed: banners leave through the adapter, positions are recomputed by the
         * converter.
         */
        private final MailsListPositionsConverter mConverter;
        private final BannersAdapter mBannersAdapter;

        BannerInjector(MailsListPositionsConverter converter, BannersAdapter bannersAdapter) {
            mConverter = converter;
            mBannersAdapter = bannersAdapter;
        }

        void inject() {
            mConverter.refresh();
        }

        /**
         * The banner is released before the refresh, so the recomputed positions are made without
         * it.
         */
        void remove(AdvertisingBanner banner) {
            mBannersAdapter.releaseBanner(banner);
            mConverter.refresh();
        }
    }

    /**
     * Each list is filled only through a contains check, so one object is kept once however often
     * it is registered.
     */
    private final List<QuickActionsAdapter> mQuickActionsAdapters = new ArrayList<>();
    private final List<SelectionSupport.SelectionCallbacks> mMailSelectionCallbacks = new ArrayList<>();
    private final List<AdapterCallbacks.SelectionCallbacks> mSelectionCallbacks = new ArrayList<>();
    private final List<QuickActionsAdapter.QuickActionItem> mQuickActions = new ArrayList<>();
    /**
     * Holds the callbacks added directly and the current BannerClickListener together.
     */
    private final List<BannerClickCallback> mBannerClickCallbacks = new ArrayList<>();
    @Nullable
    private BannerInjector mBannerInjector;
    @Nullable
    private VisibleRangeListener mVisibleRangeListener;
    @Nullable
    private MetaThreadsListener mMetaThreadsListener;
    @Nullable
    private AdapterCallbacks.ClearCallback mCommandDelegate;
    @Nullable
    private AdapterCallbacks.BannersContentCallback mBannersContentCallback;
    @Nullable
    private BannersContentListener mBannersContentListener;
    @Nullable
    private AdapterCallbacks.ClickListenerProviderCallback mItemClickListener;
    @Nullable
    private AdapterCallbacks.MailItemsCallback mPositionChangeListener;
    @Nullable
    private AdapterCallbacks.PairCallbackReceiver mBannerLoadListener;
    @Nullable
    private ProviderBannerAdapter.NextBannerListener mAdLoadListener;
    @Nullable
    private BannerClickListener mBannerClickListener;
    @Nullable
    private BannerListener mBannerListener;
    /**
     * Starts false, so setEditMode(false, …) does nothing until edit mode has been switched on.
     */
    private boolean mEditMode;

    /**
     * Adds rather than replaces: each distinct adapter registered is kept.
     */
    public void setQuickActionsAdapter(QuickActionsAdapter adapter) {
        if (!mQuickActionsAdapters.contains(adapter)) {
            mQuickActionsAdapters.add(adapter);
        }
    }

    /**
     * This overload and the next each fill their own list, picked by the parameter's type.
     */
    public void setSelectionCallbacks(SelectionSupport.SelectionCallbacks callbacks) {
        if (!mMailSelectionCallbacks.contains(callbacks)) {
            mMailSelectionCallbacks.add(callbacks);
        }
    }

    public void setSelectionCallbacks(AdapterCallbacks.SelectionCallbacks callbacks) {
        if (!mSelectionCallbacks.contains(callbacks)) {
            mSelectionCallbacks.add(callbacks);
        }
    }

    public void setBannerInjector(@Nullable BannerInjector injector) {
        mBannerInjector = injector;
    }

    public void setVisibleRangeListener(@Nullable VisibleRangeListener listener) {
        mVisibleRangeListener = listener;
    }

    public void setMetaThreadsListener(@Nullable MetaThreadsListener listener) {
        mMetaThreadsListener = listener;
    }

    public void setCommandDelegate(@Nullable AdapterCallbacks.ClearCallback delegate) {
        mCommandDelegate = delegate;
    }

    /**
     * setBannersContent calls this callback before the listener set by the next overload.
     */
    public void setBannersContentListener(@Nullable AdapterCallbacks.BannersContentCallback callback) {
        mBannersContentCallback = callback;
    }

    public void setBannersContentListener(@Nullable BannersContentListener listener) {
        mBannersContentListener = listener;
    }

    public void setItemClickListener(@Nullable AdapterCallbacks.ClickListenerProviderCallback listener) {
        mItemClickListener = listener;
    }

    public void setPositionChangeListener(@Nullable AdapterCallbacks.MailItemsCallback listener) {
        mPositionChangeListener = listener;
    }

    public void setBannerLoadListener(@Nullable AdapterCallbacks.PairCallbackReceiver listener) {
        mBannerLoadListener = listener;
    }

    /**
     * Hands the provider of banner click listeners to the banners adapter.
     */
    public void setBannerClickListenerProvider(BannerClickListenerProvider provider) {
        // The provider is not kept: if the item click listener is not set yet it is dropped, so
        // setItemClickListener must come first.
        if (mItemClickListener != null) {
            mItemClickListener.onClickListenerProvider(provider);
        }
    }

    /**
     * Hands the handler of banner actions (clicks, closes) to the banners adapter.
     */
    public void setBannerActionHandler(PairCallback<BannersAdapter.BannerHolder, TrackAction> handler) {
        // Same as above: the handler is dropped unless setBannerLoadListener was called before.
        if (mBannerLoadListener != null) {
            mBannerLoadListener.onPairCallback(handler);
        }
    }

    public void setAdLoadListener(@Nullable ProviderBannerAdapter.NextBannerListener listener) {
        mAdLoadListener = listener;
    }

    /**
     * The old listener leaves the shared list before the new one joins, so only the latest of this
     * kind stays there; null just removes the old one.
     */
    public void setBannerClickListener(@Nullable BannerClickListener listener) {
        if (mBannerClickListener != null) {
            mBannerClickCallbacks.remove(mBannerClickListener);
        }
        mBannerClickListener = listener;
        if (listener != null) {
            mBannerClickCallbacks.add(listener);
        }
    }

    /**
     * The plate row of the list: it hides in edit mode and counts as shown once in sight.
     */
    public void setBannerListener(@Nullable BannerListener listener) {
        mBannerListener = listener;
    }

    public void addBannerClickCallback(@NonNull BannerClickCallback callback) {
        if (!mBannerClickCallbacks.contains(callback)) {
            mBannerClickCallbacks.add(callback);
        }
    }

    public void removeBannerClickCallback(BannerClickCallback callback) {
        // Removing a callback that is not in the list does nothing.
        mBannerClickCallbacks.remove(callback);
    }

    /**
     * Edit mode hides the banners and switches the mail rows to selection.
     */
    public void setEditMode(boolean enabled, boolean animated) {
        // Repeating the current mode returns here, so listeners hear only real changes.
        if (mEditMode == enabled) {
            return;
        }
        mEditMode = enabled;
        for (AdapterCallbacks.SelectionCallbacks callbacks : mSelectionCallbacks) {
            callbacks.onSelectionModeChanged(enabled, animated);
        }
        for (SelectionSupport.SelectionCallbacks callbacks : mMailSelectionCallbacks) {
            // These callbacks always get true as the second argument, whatever animated is.
            callbacks.updateSelectionState(enabled, true);
        }
        if (mBannerListener != null) {
            mBannerListener.setEditMode(enabled);
        }
        // A mode change shifts rows, so banner positions are laid out again.
        invalidateBanners();
    }

    /**
     * The banners adapter shows the content first; the list then lays its positions out for it.
     */
    public void setBannersContent(@NonNull BannersContent content) {
        // The adapter gets the content first, then the screen's listener.
        if (mBannersContentCallback != null) {
            mBannersContentCallback.onBannersContent(content);
        }
        if (mBannersContentListener != null) {
            mBannersContentListener.onBannersContentChanged(content);
        }
    }

    /**
     * The delegate clears first, then the visible range is reset, e.g. so the range listener
     * starts counting again from an empty list.
     */
    public void clearBanners() {
        if (mCommandDelegate != null) {
            mCommandDelegate.onClear();
        }
        if (mVisibleRangeListener != null) {
            mVisibleRangeListener.onRangeReset();
        }
    }

    public void invalidateBanners() {
        if (mPositionChangeListener != null) {
            mPositionChangeListener.onMailItemsAppeared();
        }
    }

    /**
     * The banner listener sees the range before the range listener does.
     */
    public void onVisibleRangeChanged(int firstVisibleItem, int lastVisibleItem) {
        if (mBannerListener != null) {
            mBannerListener.onVisibleRangeChanged(firstVisibleItem, lastVisibleItem);
        }
        if (mVisibleRangeListener != null) {
            mVisibleRangeListener.onVisibleRangeChanged(firstVisibleItem, lastVisibleItem);
        }
    }

    /**
     * New headers move the mail rows, so the banners are laid out again among them.
     */
    public void onHeadersUpdated() {
        // Positions are refreshed first, so the listener told in invalidateBanners sees the new
        // layout.
        if (mBannerInjector != null) {
            mBannerInjector.inject();
        }
        invalidateBanners();
    }

    /**
     * The list was empty before an update: lay it out again so the endless adapter asks for more.
     */
    public void loadMore() {
        // Identical to onHeadersUpdated: refresh positions, then invalidate.
        onHeadersUpdated();
    }

    /**
     * Only resets the visible range; the banner is taken out of the list through removeBanner.
     */
    public void onBannerClose() {
        LOG.d("banner closed by user");
        if (mVisibleRangeListener != null) {
            mVisibleRangeListener.onRangeReset();
        }
    }

    public void removeBanner(AdvertisingBanner banner) {
        // With no injector set the banner is neither released nor taken out of the layout.
        if (mBannerInjector != null) {
            mBannerInjector.remove(banner);
        }
    }

    /**
     * Keeps the rows whose quick actions are open, the latest last.
     */
    public void addQuickAction(QuickActionsAdapter.QuickActionItem item) {
        // Removing first moves an item already present to the end instead of adding a duplicate;
        // for example, with [A, B], adding A gives [B, A].
        mQuickActions.remove(item);
        mQuickActions.add(item);
    }

    public void removeQuickAction(QuickActionsAdapter.QuickActionItem item) {
        // An item not in the list is ignored.
        mQuickActions.remove(item);
    }

}
