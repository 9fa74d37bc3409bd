/*
 * Feeds advertising banners into a RecyclerView shown among mail rows, one row for each banner
 * whose close timestamp is zero. showBanners replaces the list, calls moveToNext on every banner
 * and creates a BannerPresenter for each one. The RecyclerView callbacks then route every row
 * through bindHolder, detachHolder and recycleHolder to that presenter, which is looked up in a
 * map keyed by the banner. ItemViewType picks the layout and holder from the provider type, plus
 * two appearance settings that a preference listener keeps current. Banners leave the list on a
 * close click, through the parallax close button, or when a provider hides its ad; the first two
 * send an analytics event before the row is removed, and the last is posted to the main thread.
 */
package ru.pelraro.fragments.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.my.mail.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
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
import ru.pelraro.fragments.CardsRecyclerView;
import ru.pelraro.fragments.mailbox.BannerAnalyticsEvaluator;
import ru.pelraro.fragments.mailbox.BannerClickListenerProvider;
import ru.pelraro.fragments.mailbox.BaseAdvertisingFragment;
import ru.pelraro.fragments.mailbox.HolderTypeEvaluator;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.view.ParallaxView;
import ru.pelraro.fragments.view.RoundedImageView;
import ru.pelraro.fragments.view.quickactions.QuickActionsProvider;
import ru.pelraro.fragments.view.quickactions.QuickActionView;
import ru.pelraro.fragments.view.quickactions.QuickActionsAdapter;
import ru.pelraro.mailbox.content.AdsCard;
import ru.pelraro.mailbox.content.AdsManager;
import ru.pelraro.mailbox.content.AdsProvider;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.AdvertisingContent;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.mailbox.content.TrackAction;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.BannerDebugActivity;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "BannersAdapter")
public class BannersAdapter extends QuickActionsAdapter
        implements ProviderBannerAdapter.NextBannerListener, BannerReadyListener, BannerClickCallback,
        AdapterCallbacks.SelectionCallbacks, AdapterCallbacks.ClearCallback, AdapterCallbacks.BannersContentCallback,
        AdapterCallbacks.ClickListenerProviderCallback, AdapterCallbacks.PairCallbackReceiver,
        AdapterCallbacks.MailItemsCallback {

    private static final Log LOG = Log.getLog(BannersAdapter.class);

    /**
     * Bound to the main looper. The removal runnables from onAdHidden and the item notifications
     * from onNextBanner are posted here, so they run after the current callback returns. release()
     * drops any of them that are still pending.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Adapter data in display order, so an index in this list is the adapter position. Only
     * banners whose close timestamp is zero are added.
     */
    private final List<AdvertisingBanner> banners = new ArrayList<>();
    /**
     * Holds one presenter for each banner, keyed by the banner's equals and hashCode.
     * getOrCreatePresenter creates entries when first needed; removePresenter and clearBanners
     * drop them.
     */
    private final Map<AdvertisingBanner, BannerPresenter> presenters = new HashMap<>();
    /**
     * These listeners are told of removals caused by onAdHidden. Because this is a HashSet, adding
     * the same listener twice keeps one copy.
     */
    private final Set<BannerRemovalListener> removalListeners = new HashSet<>();
    private BannerClickListenerProvider clickListenerProvider;
    private PairCallback pairCallback;
    /**
     * Index into ItemViewType.values() for the four mail-style layouts, built by
     * computeAppearanceFlags. It is recomputed when an observer registers and when either
     * appearance preference changes.
     */
    private int appearanceFlags;
    @Nullable
    private BannerHolder currentHolder;
    /**
     * Held in a final field, so the listener stays reachable for as long as the adapter lives.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Only the two settings that feed appearanceFlags matter. A full refresh follows
            // because every mail-style row may now need a different view type and layout.
            if ("prefs_key_appearance_avatar".equals(key) ||
                    "prefs_key_appearance_snippets".equals(key)) {
                appearanceFlags = computeAppearanceFlags();
                notifyDataSetChanged();
            }
        }
    };
    /**
     * Weak, so the adapter does not keep the activity alive. createPresenter passes
     * activityRef.get(), which is null once the activity has been collected.
     */
    private final WeakReference<Activity> activityRef;

    /**
     * Copied into a presenter each time getOrCreatePresenter returns it, so a change made through
     * setShown reaches a presenter only at its next lookup.
     */
    private boolean shown = true;

    /**
     * With stable ids on, RecyclerView matches rows across notifyDataSetChanged by getItemId, and
     * that id follows each banner's current provider.
     */
    public BannersAdapter(Context context, Activity activity) {
        super(context);
        setHasStableIds(true);
        activityRef = new WeakReference<>(activity);
    }

    @Override
    public void registerAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        super.registerAdapterDataObserver(observer);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        sp.registerOnSharedPreferenceChangeListener(preferenceListener);
        appearanceFlags = computeAppearanceFlags();
    }

    @Override
    public void unregisterAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        super.unregisterAdapterDataObserver(observer);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        sp.unregisterOnSharedPreferenceChangeListener(preferenceListener);
    }

    public void setClickListenerProvider(BannerClickListenerProvider clickListenerProvider) {
        this.clickListenerProvider = clickListenerProvider;
    }

    /**
     * createHolder reads this value when it makes a holder and stores it there, so holders created
     * before this call keep the earlier callback.
     */
    public void setPairCallback(PairCallback pairCallback) {
        this.pairCallback = pairCallback;
    }

    /**
     * Finds the banner by a linear equals search over the live list. An absent banner throws
     * IllegalStateException instead of returning -1, so callers must pass a banner that is listed.
     */
    public int getBannerPosition(AdvertisingBanner banner) {
        int index = getBanners().indexOf(banner);
        if (index == -1) {
            throw new IllegalStateException("Banner : " + banner + " doesn't exist in  current dataSet ");
        }
        return index;
    }

    // Bit 0 stands for avatars, bit 1 for snippets; the result is an ItemViewType ordinal.
    private int computeAppearanceFlags() {
        Context c = getContext();
        // Example: avatars on and snippets off gives 1, so find falls back to AVATAR_NO_SNIPPET.
        // Both settings on gives 3, which is AVATAR_EXPAND_SNIPPET. The result always lies within
        // 0..3, the first four ItemViewType constants.
        int flags = 0;
        if (BaseSettingsActivity.isAvatarsEnabled(c)) {
            flags += 1;
        }
        if (BaseSettingsActivity.isSnippetsEnabled(c)) {
            flags += (1 << 1);
        }
        return flags;
    }

    /**
     * The list goes away: posted removals are dropped and every banner and presenter is let go.
     */
    public void release() {
        // Passing null removes every pending runnable and message on this handler. A posted
        // removal or item notification therefore cannot run against the emptied list afterwards.
        handler.removeCallbacksAndMessages(null);
        clearBanners();
    }

    /**
     * Unlike release(), this leaves posted work queued. When those runnables run, they re-check
     * that the banner is still listed (onAdHidden) or that the index is below the item count
     * (onNextBanner).
     */
    public void clearAndRefresh() {
        clearBanners();
        notifyDataSetChanged();
    }

    public void postBindAt(int position) {
        // Looks up the presenter by adapter position, creating it if needed, then lets it run its
        // post-bind step. A position outside banners makes get throw IndexOutOfBoundsException.
        final AdvertisingBanner banner = getBanner(position);
        BannerPresenter presenter = getOrCreatePresenter(banner);
        presenter.onPostBind();
    }

    @Override
    public int getItemViewType(int position) {
        // The view type depends on the provider the banner points to now, so it can differ after
        // moveToNext. createItemView and createHolder turn the returned ordinal back into a
        // constant with values().
        AdsProvider current = getBanner(position).getCurrentProvider();
        AdsProvider.Type type = current.getType();
        AdsProvider.BannerType bannerType = current.getBannerType();
        return ItemViewType.find(appearanceFlags, type, bannerType).ordinal();
    }

    public void releaseBanner(AdvertisingBanner banner) {
        // Acts only when a presenter already exists and holds a row; this method never creates a
        // presenter. For a CardsViewHolder this unbinds the carousel, while the base onRecycled
        // does nothing.
        BannerPresenter presenter = findPresenter(banner);
        if (presenter != null) {
            BannerHolder holder = presenter.getBanner();
            if (holder != null) {
                holder.onRecycled();
            }
        }
    }

    private void clearBanners() {
        // The tracked parallax holder is released first, while its banner's presenter is still in
        // the map. Each presenter still holding a row is cleared before the map is emptied.
        LOG.d("clear");
        releaseCurrentHolder();
        banners.clear();
        for (BannerPresenter presenter : presenters.values()) {
            if (presenter.getBanner() != null) {
                presenter.clearBanner();
            }
        }
        presenters.clear();
    }

    private void releaseCurrentHolder() {
        // Hands the tracked holder back to the presenter of the banner that the holder carries,
        // then forgets it, so a second release does nothing.
        if (currentHolder != null) {
            getOrCreatePresenter(currentHolder.banner).releaseHolder(currentHolder);
            currentHolder = null;
        }
    }

    private View inflateItemView(ItemViewType itemViewType) {
        Context c = getContext();
        LayoutInflater inflater = LayoutInflater.from(c);
        @LayoutRes
        int res = itemViewType.getItemViewResource();
        // Inflated without a parent, so the layout params declared on the root in XML are not
        // applied; the row gets the params the RecyclerView gives it.
        return inflater.inflate(res, null);
    }

    @Override
    public View createItemView(ViewGroup parent, int viewType) {
        // viewType came from getItemViewType, so it indexes the same enum order. Reordering the
        // constants would change which layout a stored type stands for.
        return inflateItemView(ItemViewType.values()[viewType]);
    }

    @Override
    public RecyclerView.ViewHolder createQuickActionViewHolder(QuickActionView view, int viewType) {
        return createHolder(view, viewType);
    }

    public BannerHolder createHolder(QuickActionView view, int viewType) {
        PairCallback callback = this.pairCallback;
        // viewType is an ItemViewType ordinal. The adapter itself is passed to each holder as its
        // BannerReadyListener, and that is how the parallax close button reaches onBannerReady.
        final ItemViewType itemViewType = ItemViewType.values()[viewType];
        return itemViewType.createHolder(view, callback, this);
    }

    @Override
    public long getItemId(int position) {
        // The id comes from whichever provider is current, not from the banner object itself.
        return banners.get(position).getCurrentProvider().getId();
    }

    @Override
    public QuickActionsProvider getQuickActionsProvider(int dataIndex, QuickActionsAdapter.Options options) {
        LOG.d("create QA ActionsAdapterImpl");
        // dataIndex is an adapter position. The actions are rebuilt each time a quick-action panel
        // is requested for a row.
        List<QuickActionsAdapter.Action> actions = buildActions(dataIndex);
        return new QuickActionsAdapter.ItemActions(actions, options.getListener());
    }

    private List<QuickActionsAdapter.Action> buildActions(int position) {
        final List<QuickActionsAdapter.Action> list = new ArrayList<>();
        final AdvertisingBanner content = getBanner(position);

        // The debug action is added first, so when both actions exist it comes before the close
        // action.
        if (BannerDebugActivity.isEnabled()) {
            QuickActionsAdapter.Action debugAction = new QuickActionsAdapter.Action(R.drawable.ic_keyboard_toolbar_tabs_car, createDebugListener(content));
            list.add(debugAction);
        }

        if (content.canBeClosed()) {
            // clickListenerProvider is used without a null check, so it must be set before actions
            // are built for a banner that can be closed.
            View.OnClickListener clickListener = clickListenerProvider.getClickListener(content);
            list.add(new QuickActionsAdapter.Action(R.drawable.ic_list_banner_close_contrast, clickListener));
        }
        return list;
    }

    @NonNull
    private View.OnClickListener createDebugListener(AdvertisingBanner bannersContent) {
        // The listener keeps the live presenters map rather than a single presenter, so a click
        // finds the banner's presenter as it stands at click time.
        return new DebugClickListener(bannersContent, presenters);
    }

    @Override
    public int getItemCount() {
        return getBanners().size();
    }

    private List<AdvertisingBanner> getBanners() {
        return banners;
    }

    @Analytics
    public void bindHolder(BannerHolder holder, int position) {
        // The base binding runs first, then trackHolder. An earlier parallax holder is therefore
        // released before the presenter binds the new row.
        super.onBindViewHolder(holder, position);
        LOG.d("bindView " + position);
        trackHolder(holder);
        final AdvertisingBanner bannersContent = getBanner(position);
        final BannerPresenter presenter = getOrCreatePresenter(bannersContent);
        presenter.bind(holder);
        {
            // Every argument is computed and put in insertion order either way. The view event is
            // sent only when the context is not AnalyticsAware and none of the flags is set:
            // adSource isEnabled, type shouldSkip, and the two disclaimer isEnabled checks. Each
            // flag is read after its value was computed.
            Context context = getContext();
            Map<String, String> $args = new LinkedHashMap<>();
            boolean $isTracking = (context instanceof AnalyticsAware);

            BaseAdvertisingFragment.ProviderTypeEvaluator adSourceEvaluator = new BaseAdvertisingFragment.ProviderTypeEvaluator();
            $args.put("adSource", String.valueOf(adSourceEvaluator.getProviderTypeName(holder)));
            boolean $conjunction0 = adSourceEvaluator.isEnabled() || $isTracking;

            HolderTypeEvaluator typeEvaluator = new HolderTypeEvaluator();
            $args.put("type", String.valueOf(typeEvaluator.getValue(holder)));
            boolean $conjunction1 = $conjunction0 || typeEvaluator.shouldSkip();

            BaseAdvertisingFragment.DisclaimerTitleEvaluator isDisclaimerEvaluator = new BaseAdvertisingFragment.DisclaimerTitleEvaluator();
            $args.put("isDisclaimer", String.valueOf(isDisclaimerEvaluator.getDisclaimerTitleValue(holder)));
            boolean $conjunction2 = $conjunction1 || isDisclaimerEvaluator.isEnabled();

            BaseAdvertisingFragment.DisclaimerDescriptionEvaluator isDisclaimerDescEvaluator = new BaseAdvertisingFragment.DisclaimerDescriptionEvaluator();
            $args.put("isDisclaimerDesc", String.valueOf(isDisclaimerDescEvaluator.getDisclaimerDescriptionValue(holder)));
            boolean $conjunction3 = $conjunction2 || isDisclaimerDescEvaluator.isEnabled();

            // adIndex here is the adapter position, which skips closed banners, unlike
            // BannerHolder.getBannerIndex.
            $args.put("adIndex", String.valueOf(position));
            boolean $conjunction4 = $conjunction3 || $isTracking;

            if (!$conjunction4) {
                AnalyticsTracker.from(context).sendEvent("MessageList_Banner_View", $args);
            }
        }
    }

    private void trackHolder(BannerHolder holder) {
        // Holders that are not parallax holders are ignored, and binding the already tracked
        // holder again does not release it.
        if (holder instanceof ParallaxBannerHolder && holder != currentHolder) {
            releaseCurrentHolder();
            currentHolder = holder;
        }
    }

    public void recycleHolder(BannerHolder holder) {
        super.onViewRecycled(holder);
        // The presenter lets go of its ad only when the row is really released; a row the list
        // attaches again from its cache is not bound again.
        detachBanner(holder.getBanner());
        // The holders that show images override clearExtras to blank them as well, so a recycled
        // row does not keep the previous ad's pictures.
        holder.clearExtras();
    }

    public void attachHolder(BannerHolder holder) {
        super.onViewAttachedToWindow(holder);
    }

    public void detachHolder(BannerHolder holder) {
        // The banner's presenter is cleared on every detach, not only on recycle.
        // getOrCreatePresenter makes a presenter here if the banner has none.
        super.onViewDetachedFromWindow(holder);
        final AdvertisingBanner bannersContent = holder.getBanner();
        clearBannerPresenter(bannersContent);
    }

    @Override
    @Analytics
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // This and the three overrides below cast to BannerHolder, which holds for rows made by
        // createHolder, then forward to the public methods of the same step.
        bindHolder((BannerHolder) holder, position);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        attachHolder((BannerHolder) holder);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        detachHolder((BannerHolder) holder);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        recycleHolder((BannerHolder) holder);
    }

    public AdvertisingBanner getBanner(int position) {
        return banners.get(position);
    }

    @Override
    public Object getItemKey(int position) {
        // The key is the boxed provider id, so it changes together with getItemId.
        return getItemId(position);
    }

    protected void detachBanner(AdvertisingBanner banner) {
        // Creates a presenter if the banner has none, then lets it react to the row being
        // recycled.
        BannerPresenter presenter = getOrCreatePresenter(banner);
        presenter.onDetached();
    }

    protected void clearBannerPresenter(AdvertisingBanner banner) {
        BannerPresenter presenter = getOrCreatePresenter(banner);
        presenter.clearBanner();
    }

    private boolean isSameContent(BannersContent content) {
        // The comparison ignores order: a list [A, B] against content [B, A] counts as the same
        // and is kept. banners holds only unclosed banners, so content that contains a closed or
        // already removed banner fails the second check, and such a call rebuilds the list.
        return getBanners().containsAll(content.getBanners()) && content.getBanners().containsAll(getBanners());
    }

    @Analytics
    public void showBanners(BannersContent bannersContent) {
        // Fails fast on null, before any state changes.
        if (bannersContent == null) {
            throw new IllegalArgumentException("Invalid arguments. Ads content == null");
        }
        if (!isSameContent(bannersContent)) {
            // Old presenters and the tracked holder are let go before the new banners are added,
            // so no presenter from the previous set survives.
            clearBanners();

            // Copied, so filtering never touches the content's own list.
            List<AdvertisingBanner> allBanners = new ArrayList<>(bannersContent.getBanners());
            List<AdvertisingBanner> filteredBanners = filterClosed(allBanners);
            final List<AdvertisingBanner> banners = getBanners();
            banners.addAll(filteredBanners);
            // Order matters: every banner runs moveToNext before its presenter is created and
            // before notifyDataSetChanged, so view types and ids are read from the provider
            // current after that step.
            advanceBanners();
            prepareBanners();
            notifyDataSetChanged();
        }
        {
            // This block runs on every call, even when the content matched and nothing changed.
            // The event goes out only when the context is not AnalyticsAware and the evaluator's
            // skip flag is false. getValue sets that flag for any non-null content, and null
            // content has already thrown above.
            Context context = getContext();
            Map<String, String> $args = new LinkedHashMap<>();
            boolean $isTracking = (context instanceof AnalyticsAware);

            ErrorEvaluator ajiErrorEvaluator = new ErrorEvaluator();
            $args.put("Error", String.valueOf(ajiErrorEvaluator.getValue(bannersContent)));
            boolean $conjunction0 = ajiErrorEvaluator.shouldSkip() || $isTracking;

            if (!$conjunction0) {
                AnalyticsTracker.from(context).sendEvent("Bad_Ad_Error", $args);
            }
        }
    }

    private void advanceBanners() {
        // Runs once for each accepted content, over the already filtered list.
        for (AdvertisingBanner bannersContent : banners) {
            bannersContent.moveToNext();
        }
    }

    private void prepareBanners() {
        // Creates every presenter before the refresh, so each banner has its presenter and shown
        // flag before its first bind.
        for (AdvertisingBanner bannersContent : banners) {
            getOrCreatePresenter(bannersContent);
        }
    }

    private List<AdvertisingBanner> filterClosed(List<AdvertisingBanner> banners) {
        List<AdvertisingBanner> filtered = new ArrayList<>();
        for (AdvertisingBanner banner : banners) {
            // A banner is kept only when getCloseTimestamp() returns 0; any other value drops it
            // from the adapter.
            if (banner.getCloseTimestamp() == 0) {
                filtered.add(banner);
            }
        }
        return filtered;
    }

    private void removeBanner(AdvertisingBanner banner) {
        // The position is read before removal because notifyItemRemoved needs the old index. A
        // banner that is not listed throws here, before anything changes.
        int position = getBannerPosition(banner);
        getBanners().remove(banner);
        removePresenter(banner);
        notifyItemRemoved(position);
    }

    private void removePresenter(AdvertisingBanner banner) {
        // Unlike getOrCreatePresenter, this never creates a presenter. A presenter still holding a
        // row is cleared before it leaves the map.
        BannerPresenter presenter = presenters.get(banner);
        if (presenter != null) {
            if (presenter.getBanner() != null) {
                presenter.clearBanner();
            }
            presenters.remove(banner);
        }
    }

    @Nullable
    private BannerPresenter findPresenter(AdvertisingBanner banner) {
        return presenters.get(banner);
    }

    private BannerPresenter getOrCreatePresenter(final AdvertisingBanner banner) {
        BannerPresenter presenter = presenters.get(banner);
        if (presenter == null) {
            presenter = createPresenter(banner);
            presenters.put(banner, presenter);
        }
        // Every lookup, whether the presenter is new or old, pushes the current shown flag into
        // it.
        presenter.setShown(isShown());
        return presenter;
    }

    protected BannerPresenter createPresenter(final AdvertisingBanner banner) {
        // The presenter is a ProviderBannerAdapter for the banner's content location. With this
        // adapter as its callback, provider switches come back through onNextBanner.
        final ProviderBannerAdapter provider = new ProviderBannerAdapter(getContext(), activityRef.get(), banner, banner.getBannersContent().getLocation());
        provider.setCallback(this);
        provider.setListener(new BannerStateListener() {

            @Override
            public void onAdShown() {
            }

            @Override
            public void onAdHidden() {
                // The removal is posted to the main looper, so it runs after this callback has
                // returned.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // By the time this runs, the banner may already be gone through clearing,
                        // new content or a close click. Returning here avoids the
                        // IllegalStateException that getBannerPosition would throw.
                        if (!banners.contains(banner)) {
                            return;
                        }
                        final int positionBeforeRemove = getBannerPosition(banner);
                        // Listeners receive the position first, while the banner is still in the
                        // list.
                        for (BannerRemovalListener bannerRemovalListener : removalListeners) {
                            bannerRemovalListener.onBannerRemoved(banner, positionBeforeRemove);
                        }
                        removeBanner(banner);
                    }
                });
            }
        });
        return provider;
    }

    @Override
    public void onSelectionModeChanged(boolean settingsChange, boolean left) {
        // Only settingsChange is used: shown becomes false while it is true, and left is ignored.
        // Presenters see the new value at their next getOrCreatePresenter.
        setShown(!settingsChange);
    }

    @Override
    public void onClear() {
        clearAndRefresh();
    }

    @Override
    public void onBannersContent(BannersContent c) {
        showBanners(c);
    }

    @Override
    public void onClickListenerProvider(BannerClickListenerProvider r) {
        setClickListenerProvider(r);
    }

    @Override
    public void onPairCallback(PairCallback<BannerHolder, TrackAction> callback) {
        setPairCallback(callback);
    }

    @Override
    public void onMailItemsAppeared() {
        LOG.d("OnMailItemsAppeared");
        notifyDataSetChanged();
    }

    @Override
    public void onNextBanner(ProviderBannerAdapter providerAdapter) {
        // The position is resolved now and throws if the banner is not listed. The posted notify
        // checks only that the index is still below the item count.
        final int position = getBannerPosition(providerAdapter.getAdvertisingBanner());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (position < getItemCount()) {
                    notifyItemChanged(position);
                }
            }
        });
    }

    public void addRemovalListener(@NonNull BannerRemovalListener listener) {
        removalListeners.add(listener);
    }

    public void removeRemovalListener(BannerRemovalListener listener) {
        removalListeners.remove(listener);
    }

    public boolean isShown() {
        // True until a settings change in selection mode sets it false; getOrCreatePresenter hands
        // this value to presenters.
        return shown;
    }

    public void setShown(boolean shown) {
        this.shown = shown;
    }

    /**
     * A banner stayed on screen long enough to count as seen: the view is reported with its
     * source, type and index.
     */
    @Analytics
    public void onBannerShown(AdvertisingBanner banner) {
        // All arguments are computed first. The event goes out only when the context is not
        // AnalyticsAware and no evaluator flag is set; the index evaluator's flag is always false.
        // adIndex is the index in the adapter list, or -1 once the banner has left it.
        Context context = getContext();
        Map<String, String> $args = new LinkedHashMap<>();
        boolean $isTracking = (context instanceof AnalyticsAware);

        BaseAdvertisingFragment.BannerProviderTypeEvaluator adSourceEvaluator = new BaseAdvertisingFragment.BannerProviderTypeEvaluator();
        $args.put("adSource", String.valueOf(adSourceEvaluator.getProviderTypeName(banner)));
        BannerIndexEvaluator indexEvaluator = new BannerIndexEvaluator(getBanners());
        $args.put("adIndex", String.valueOf(indexEvaluator.getValue(banner)));
        BannerAnalyticsEvaluator typeEvaluator = new BannerAnalyticsEvaluator();
        $args.put("type", String.valueOf(typeEvaluator.getProviderTypeName(banner)));

        if (!($isTracking || adSourceEvaluator.isEnabled() || indexEvaluator.shouldSkip() || typeEvaluator.isEnabled())) {
            AnalyticsTracker.from(context).sendEvent("MessageList_Banner_Shown", $args);
        }
    }

    @Override
    @Analytics
    public void onBannerClick(AdvertisingBanner banner) {
        {
            // The event is built before removeBanner, while the banner is still listed, so adIndex
            // carries its real position rather than -1. It is sent under the same rule as
            // onBannerShown.
            Context context = getContext();
            Map<String, String> $args = new LinkedHashMap<>();
            boolean $isTracking = (context instanceof AnalyticsAware);

            $args.put("Action", String.valueOf("Close"));
            boolean $conjunction0 = $isTracking;

            BaseAdvertisingFragment.BannerProviderTypeEvaluator adSourceEvaluator = new BaseAdvertisingFragment.BannerProviderTypeEvaluator();
            $args.put("adSource", String.valueOf(adSourceEvaluator.getProviderTypeName(banner)));
            boolean $conjunction1 = adSourceEvaluator.isEnabled() || $conjunction0;

            BannerIndexEvaluator ajiBannerIndexEvaluator = new BannerIndexEvaluator(getBanners());
            $args.put("adIndex", String.valueOf(ajiBannerIndexEvaluator.getValue(banner)));
            boolean $conjunction2 = ajiBannerIndexEvaluator.shouldSkip() || $conjunction1;

            BannerAnalyticsEvaluator typeEvaluator = new BannerAnalyticsEvaluator();
            $args.put("type", String.valueOf(typeEvaluator.getProviderTypeName(banner)));
            boolean $conjunction3 = typeEvaluator.isEnabled() || $conjunction2;

            if (!$conjunction3) {
                AnalyticsTracker.from(context).sendEvent("MessageList_Banner_Action", $args);
            }
        }
        {
            // Throws IllegalStateException if the banner is not listed. Unlike the onAdHidden
            // path, no removal listeners are told.
            removeBanner(banner);
        }
    }

    @Override
    @Analytics
    public void onBannerReady(AdvertisingBanner bannersContent) {
        {
            // Reports the same way as onBannerClick, but with Action set to CloseAlt. As there,
            // the index is taken before the removal below.
            Context context = getContext();
            Map<String, String> $args = new LinkedHashMap<>();
            boolean $isTracking = (context instanceof AnalyticsAware);

            $args.put("Action", String.valueOf("CloseAlt"));
            boolean $conjunction0 = $isTracking;

            BaseAdvertisingFragment.BannerProviderTypeEvaluator adSourceEvaluator = new BaseAdvertisingFragment.BannerProviderTypeEvaluator();
            $args.put("adSource", String.valueOf(adSourceEvaluator.getProviderTypeName(bannersContent)));
            boolean $conjunction1 = adSourceEvaluator.isEnabled() || $conjunction0;

            BannerIndexEvaluator ajiBannerIndexEvaluator = new BannerIndexEvaluator(getBanners());
            $args.put("adIndex", String.valueOf(ajiBannerIndexEvaluator.getValue(bannersContent)));
            boolean $conjunction2 = ajiBannerIndexEvaluator.shouldSkip() || $conjunction1;

            BannerAnalyticsEvaluator typeEvaluator = new BannerAnalyticsEvaluator();
            $args.put("type", String.valueOf(typeEvaluator.getProviderTypeName(bannersContent)));
            boolean $conjunction3 = typeEvaluator.isEnabled() || $conjunction2;

            if (!$conjunction3) {
                AnalyticsTracker.from(context).sendEvent("MessageList_Banner_Action", $args);
            }
        }
        {
            removeBanner(bannersContent);
        }
        {
            // After removal, the close is recorded against the banner's current provider for its
            // content location, and a sync is requested. This uses the banner object, so it works
            // even though the banner is no longer listed.
            getAdsManager().tracker(bannersContent.getBannersContent().getLocation()).trackAdsModels(bannersContent.getCurrentProvider()).close().requestSync();
        }
    }

    private AdsManager getAdsManager() {
        // The AdsManager is fetched again from the shared data manager for this context on each
        // call.
        return CommonDataManager.from(getContext()).getAdsManager();
    }

    /**
     * The value is always the same fixed label. The skip flag starts false and becomes true once
     * getValue sees non-null content; nothing resets it for the life of the evaluator.
     */
    static class ErrorEvaluator implements AnalyticsEvaluator {

        private boolean skip;

        @Override
        public String evaluate(Object o) {
            // The cast throws ClassCastException for anything other than AdvertisingContent.
            return getValue((AdvertisingContent) o);
        }

        public String getValue(AdvertisingContent c) {
            if (c != null) {
                skip = true;
            }
            return "Insert_In_Messages_List";
        }

        public boolean shouldSkip() {
            return skip;
        }
    }

    /**
     * Keeps the list it is given rather than a copy, so the index reflects the list at the moment
     * getValue is called. shouldSkip is always false.
     */
    static class BannerIndexEvaluator implements AnalyticsEvaluator {

        private final List<AdvertisingBanner> banners;

        @Override
        public String evaluate(Object o) {
            return getValue((AdvertisingBanner) o);
        }

        BannerIndexEvaluator(List<AdvertisingBanner> banners) {
            this.banners = banners;
        }

        public String getValue(AdvertisingBanner b) {
            return String.valueOf(banners.indexOf(b));
        }

        public boolean shouldSkip() {
            return false;
        }
    }

    /**
     * Opens the debug screen with the presenter's ad type in extra_info only when a presenter
     * exists and reports itself interactive. Otherwise it shows a short "Ads not found" toast.
     */
    private static class DebugClickListener implements View.OnClickListener {

        private final AdvertisingBanner banner;
        private final Map<AdvertisingBanner, BannerPresenter> presenters;

        DebugClickListener(AdvertisingBanner banner, Map<AdvertisingBanner, BannerPresenter> presenters) {
            this.banner = banner;
            this.presenters = presenters;
        }

        @Override
        public void onClick(View v) {
            Context context = v.getContext();

            Intent intent = new Intent(v.getContext(), BannerDebugActivity.class);
            BannerPresenter presenter = presenters.get(banner);
            if (presenter != null && presenter.isInteractive()) {
                intent.putExtra("extra_info", presenter.getAdType());
                context.startActivity(intent);
            } else {
                Toast.makeText(context, "Ads not found", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Base row for every banner layout. banner must be set before onClick, trackSwipe or
     * getBannerIndex run, because they dereference it without a check. getCurrentProvider
     * tolerates null.
     */
    public static class BannerHolder extends QuickActionsAdapter.QuickActionItem implements View.OnClickListener, ItemSelectionListener {

        final PairCallback<BannerHolder, TrackAction> callback;
        int selectedPosition;
        int deselectedPosition;
        AdvertisingBanner banner;
        private final Bundle extras = new Bundle();
        private final BannerReadyListener readyListener;

        public BannerHolder(ViewGroup parent, PairCallback<BannerHolder, TrackAction> callback, BannerReadyListener listener) {
            // initViews is called from this constructor, so subclass overrides run before the
            // subclass's own constructor body and field initializers. Fields such as
            // NativeBannerHolder.marginFactor or CardsViewHolder.cardsCarousel are not yet
            // assigned there.
            super(parent);
            this.callback = callback;
            this.readyListener = listener;
            initViews();
        }

        @Override
        public void onClick(View v) {
            // A click becomes an ON_BANNER_CLICK TrackAction for the current provider, handed with
            // this holder to the pair callback. The callback given at creation must be non-null
            // for this path.
            TrackAction action = new TrackAction(getBanner().getCurrentProvider(), ActionType.ON_BANNER_CLICK);
            callback.accept(this, action);
        }

        public int getSelectedPosition() {
            return selectedPosition;
        }

        @Override
        public void onItemSelected(int position) {
            // Only the most recent selected position is kept, and deselection is stored in its own
            // field.
            selectedPosition = position;
        }

        @Override
        public void onItemDeselected(int position) {
            deselectedPosition = position;
        }

        @Override
        public void onSwiped() {
            // The base swipe handling runs before the swipe is reported.
            super.onSwiped();
            trackSwipe(this);
        }

        @Analytics
        private void trackSwipe(BannerHolder holder) {
            Context context = getContext();
            Map<String, String> $args = new LinkedHashMap<>();
            boolean $isTracking = (context instanceof AnalyticsAware);

            $args.put("Action", String.valueOf("Swipe"));
            boolean $conjunction0 = $isTracking;

            BaseAdvertisingFragment.BannerProviderTypeEvaluator adSourceEvaluator = new BaseAdvertisingFragment.BannerProviderTypeEvaluator();
            $args.put("adSource", String.valueOf(adSourceEvaluator.getProviderTypeName(getBanner())));
            boolean $conjunction1 = adSourceEvaluator.isEnabled() || $conjunction0;

            BannerAnalyticsEvaluator typeEvaluator = new BannerAnalyticsEvaluator();
            $args.put("type", String.valueOf(typeEvaluator.getProviderTypeName(getBanner())));
            boolean $conjunction2 = typeEvaluator.isEnabled() || $conjunction1;

            BaseAdvertisingFragment.BannerIndexEvaluator indexEvaluator = new BaseAdvertisingFragment.BannerIndexEvaluator();
            $args.put("adIndex", String.valueOf(indexEvaluator.getBannerIndex(holder)));
            boolean $conjunction3 = indexEvaluator.isEnabled() || $conjunction2;

            if (!$conjunction3) {
                AnalyticsTracker.from(context).sendEvent("MessageList_Banner_Action", $args);
            }
        }

        /**
         * Hook used by releaseBanner. Among the holders here, only CardsViewHolder overrides it,
         * to unbind its carousel.
         */
        public void onRecycled() {

        }

        /**
         * Called once, from the BannerHolder constructor. Overrides call super first because
         * deeper levels alias or use views that the earlier levels found.
         */
        protected void initViews() {

        }

        public AdvertisingBanner getBanner() {
            return banner;
        }

        /**
         * Position of the bound banner among the banners of its content, or -1 when it is not
         * there.
         */
        public int getBannerIndex() {
            // Example: content banners are [A, B, C] and A is closed. The adapter shows B at
            // position 0, but getBannerIndex returns 1 because it counts in the unfiltered content
            // list.
            int index = 0;
            for (AdvertisingBanner other : banner.getBannersContent().getBanners()) {
                if (other.equals(banner)) {
                    return index;
                }
                index++;
            }
            return -1;
        }

        /**
         * The provider the bound banner shows now; null while no banner is bound.
         */
        @Nullable
        public AdsProvider getCurrentProvider() {
            return banner == null ? null : banner.getCurrentProvider();
        }

        public Bundle getExtras() {
            // The bundle belongs to the holder and is reused across binds; recycleHolder empties
            // it through clearExtras.
            return extras;
        }

        protected BannerReadyListener getReadyListener() {
            return readyListener;
        }

        public void clearExtras() {
            extras.clear();
        }
    }

    /**
     * Row for RB server banners whose banner type is PARALLAX. trackHolder keeps at most one of
     * these as currentHolder.
     */
    public static class ParallaxBannerHolder extends BannerHolder {

        ParallaxView parallaxView;
        ImageView imageView;
        View progressView;
        View closeButton;

        ParallaxBannerHolder(ViewGroup parent, PairCallback<BannerHolder, TrackAction> callback, BannerReadyListener listener) {
            super(parent, callback, listener);
        }

        @Override
        protected void initViews() {
            super.initViews();
            imageView = (ImageView) itemView.findViewById(R.id.parallax_image);
            parallaxView = (ParallaxView) itemView.findViewById(R.id.parallax_view);
            progressView = itemView.findViewById(R.id.parallax_progress);
            closeButton = itemView.findViewById(R.id.close_button);
            // The close button is wired once, at creation. The banner it reports is read from the
            // field at click time, so it follows rebinding.
            setupCloseButton();
        }

        private void setupCloseButton() {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Goes through the adapter's onBannerReady, which reports CloseAlt, removes
                    // the row and records the close with the ads manager.
                    getReadyListener().onBannerReady(banner);
                }
            });
        }
    }

    /**
     * positionBeforeRemove is the adapter position the banner held just before removal. Only
     * removals that start in onAdHidden are reported here.
     */
    public interface BannerRemovalListener {
        void onBannerRemoved(AdvertisingBanner content, int positionBeforeRemove);
    }

    /**
     * A native banner whose ad SDK takes over a view: adView is the view handed to the SDK,
     * nativeAdView the Google container whose asset views the presenter sets and clears.
     */
    public static class AdBannerHolder extends NativeBannerHolder {

        /** The whole banner, as the screen places it. */
        public View bannerView;
        public View adView;
        public UnifiedNativeAdView nativeAdView;
        public TextView titleView;
        public TextView descriptionView;
        public TextView ctaView;
        public TextView adLabel;
        public View clickableArea;

        public AdBannerHolder(ViewGroup parent, PairCallback<BannerHolder, TrackAction> callback, BannerReadyListener listener, int marginFactor, int snippetLinesCount) {
            super(parent, callback, listener, marginFactor, snippetLinesCount);
        }

        @Override
        protected void initViews() {
            // super.initViews must run first: each alias below points at a view that the
            // NativeBannerHolder lookup has just filled in.
            super.initViews();
            bannerView = itemView;
            adView = itemRoot;
            nativeAdView = googleNativeAd;
            titleView = subject;
            descriptionView = snippet;
            ctaView = installButton;
            adLabel = googleAdLabel;
            clickableArea = baseInternal;
        }

        /**
         * Empties the texts of a previous ad before the binders fill them.
         */
        public void reset() {
            titleView.setText(null);
            descriptionView.setText(null);
            ctaView.setText(null);
        }
    }

    /**
     * Adds a label that shows the reverse of the loading state: start() hides it while progress
     * shows, and stop() makes it visible again.
     */
    public static class LabelBannerHolder extends AdBannerHolder {

        public TextView label;

        public LabelBannerHolder(ViewGroup parent, PairCallback<BannerHolder, TrackAction> callback, BannerReadyListener listener, int marginFactor, int snippetLinesCount) {
            super(parent, callback, listener, marginFactor, snippetLinesCount);
        }

        @Override
        protected void initViews() {
            super.initViews();
            label = (TextView) itemView.findViewById(R.id.label);
        }

        @Override
        public void stop() {
            super.stop();
            label.setVisibility(View.VISIBLE);
        }

        @Override
        public void start() {
            super.start();
            label.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Row used by the avatar layouts. The checkbox image is hidden while loading, and its drawable
     * is cleared when the row is recycled.
     */
    public static class CheckboxBannerHolder extends LabelBannerHolder {

        public RoundedImageView checkbox;

        public CheckboxBannerHolder(ViewGroup parent, PairCallback callback, BannerReadyListener listener, int marginFactor, int snippetLinesCount) {
            super(parent, callback, listener, marginFactor, snippetLinesCount);
        }

        @Override
        protected void initViews() {
            super.initViews();
            checkbox = (RoundedImageView) itemView.findViewById(R.id.checkbox);
            // initAppearance is applied once, right after the lookup, and not again on rebind.
            checkbox.initAppearance();
        }

        @Override
        public void start() {
            super.start();
            checkbox.setVisibility(View.INVISIBLE);
        }

        @Override
        public void stop() {
            super.stop();
            checkbox.setVisibility(View.VISIBLE);
        }

        @Override
        public void clearExtras() {
            super.clearExtras();
            checkbox.setImageDrawable(null);
        }
    }

    /**
     * Base of the mail-style and ad rows. It finds the shared views once and toggles them through
     * the Lifecycle start/stop pair. marginFactor and snippetLinesCount come from the ItemViewType
     * constant that created the holder.
     */
    public static class NativeBannerHolder extends BannerHolder implements Lifecycle {

        public TextView subject;
        public TextView snippet;
        public ViewGroup itemRoot;
        public View baseInternal;
        public View progressBar;
        public Button installButton;
        public FrameLayout adChoicesContainer;
        public UnifiedNativeAdView googleNativeAd;
        public TextView googleAdLabel;
        private final int marginFactor;
        private final int snippetLinesCount;

        public NativeBannerHolder(ViewGroup parent, PairCallback<BannerHolder, TrackAction> callback, BannerReadyListener listener, int marginFactor, int snippetLinesCount) {
            super(parent, callback, listener);
            this.marginFactor = marginFactor;
            this.snippetLinesCount = snippetLinesCount;
            // The click listener goes on the parent passed in, the QuickActionView from
            // createHolder, so a tap anywhere on it reaches onClick.
            parent.setOnClickListener(this);
        }

        @Override
        protected void initViews() {
            // No super call is needed, because BannerHolder.initViews is empty.
            itemRoot = (ViewGroup) itemView.findViewById(R.id.item_root);
            baseInternal = itemView.findViewById(R.id.item_view_base_internal);
            subject = (TextView) itemView.findViewById(R.id.subject);
            snippet = (TextView) itemView.findViewById(R.id.snippet);
            installButton = (Button) itemView.findViewById(R.id.install);
            progressBar = itemView.findViewById(R.id.progress_bar);
            googleAdLabel = (TextView) itemView.findViewById(R.id.google_ad_label);
            googleNativeAd = (UnifiedNativeAdView) itemView.findViewById(R.id.google_unified_native_ad);
            adChoicesContainer = (FrameLayout) itemView.findViewById(R.id.ad_choices_container);
        }

        public void onItemClick() {
            // Unlike onClick, this does nothing when the holder has no callback.
            if (callback != null) {
                TrackAction action = new TrackAction(getBanner().getCurrentProvider(), ActionType.ON_BANNER_CLICK);
                callback.accept(this, action);
            }
        }

        @Override
        public void start() {
            // Loading state: only the progress bar is visible. googleNativeAd is set GONE by both
            // start and stop.
            progressBar.setVisibility(View.VISIBLE);
            subject.setVisibility(View.INVISIBLE);
            snippet.setVisibility(View.INVISIBLE);
            installButton.setVisibility(View.INVISIBLE);
            googleAdLabel.setVisibility(View.INVISIBLE);
            googleNativeAd.setVisibility(View.GONE);
        }

        @Override
        public void stop() {
            // stop shows the text and button again, but sets the ad label to GONE rather than
            // VISIBLE.
            progressBar.setVisibility(View.INVISIBLE);
            subject.setVisibility(View.VISIBLE);
            snippet.setVisibility(View.VISIBLE);
            installButton.setVisibility(View.VISIBLE);
            googleAdLabel.setVisibility(View.GONE);
            googleNativeAd.setVisibility(View.GONE);
        }

        public View getBaseView() {
            return baseInternal;
        }

        public int getSnippetLines() {
            // Set by the creating ItemViewType: 1 for the plain mail-style rows, 2 for the snippet
            // rows and 0 for provider rows such as Google or Facebook.
            return snippetLinesCount;
        }

        public int getMarginFactor() {
            return marginFactor;
        }
    }

    /**
     * The ordinal is the RecyclerView view type. The first four constants must stay in this order,
     * because find indexes them directly by appearanceFlags, 0 to 3. The two constructor numbers
     * are snippet lines and margin factor, which are passed to each holder.
     */
    enum ItemViewType {
        NO_AVATAR(1, 0) {
            @Override
            NativeBannerHolder createHolder(ViewGroup parent, PairCallback callback, BannerReadyListener listener) {
                return new LabelBannerHolder(parent, callback, listener, mMarginFactor, mSnippetLinesCount);
            }

            @Override
            @LayoutRes
            int getItemViewResource() {
                return R.layout.mail_list_banner;
            }
        },
        AVATAR_NO_SNIPPET(1, 0) {
            @Override
            NativeBannerHolder createHolder(ViewGroup parent, PairCallback callback, BannerReadyListener listener) {
                return new CheckboxBannerHolder(parent, callback, listener, mMarginFactor, mSnippetLinesCount);
            }

            @Override
            @LayoutRes
            int getItemViewResource() {
                return R.layout.mail_list_banner_avatars;
            }
        },
        SNIPPET_NO_AVATAR(2, 1) {
            @Override
            NativeBannerHolder createHolder(ViewGroup parent, PairCallback callback, BannerReadyListener listener) {
                return new LabelBannerHolder(parent, callback, listener, mMarginFactor, mSnippetLinesCount);
            }

            @Override
            @LayoutRes
            int getItemViewResource() {
                return R.layout.mail_list_banner_snippets;
            }
        },
        AVATAR_EXPAND_SNIPPET(2, 1) {
            @Override
            NativeBannerHolder createHolder(ViewGroup parent, PairCallback callback, BannerReadyListener listener) {
                return new CheckboxBannerHolder(parent, callback, listener, mMarginFactor, mSnippetLinesCount);
            }

            @Override
            @LayoutRes
            int getItemViewResource() {
                return R.layout.mail_list_banner_snippets_avatars;
            }
        },
        RB_SERVER_BIG_BANNER {
            @Override
            NativeBannerHolder createHolder(ViewGroup parent, PairCallback callback, BannerReadyListener listener) {
                return new RbServerBigHolder(parent, callback, listener, mMarginFactor, mSnippetLinesCount);
            }

            @Override
            @LayoutRes
            int getItemViewResource() {
                return R.layout.mytarget_email_list_big_banner;
            }
        },
        RB_SERVER_CAROUSEL_BANNER {
            @Override
            NativeBannerHolder createHolder(ViewGroup parent, PairCallback callback, BannerReadyListener listener) {
                // Each carousel holder gets its own AdsCarousel, created from the parent's
                // context.
                return new CardsViewHolder(parent, callback, listener, mMarginFactor, mSnippetLinesCount, AdsCarousel.create(parent.getContext()));
            }

            @Override
            @LayoutRes
            int getItemViewResource() {
                return R.layout.rb_carousel_banner;
            }
        },
        RB_SERVER_PARALLAX_BANNER {
            @Override
            BannerHolder createHolder(ViewGroup parent, PairCallback callback, BannerReadyListener listener) {
                // The parallax holder takes no margin or snippet settings.
                return new ParallaxBannerHolder(parent, callback, listener);
            }

            @Override
            @LayoutRes
            int getItemViewResource() {
                return R.layout.parallax_email_list_banner;
            }
        },
        FACEBOOK_BIG_BANNER {
            @Override
            NativeBannerHolder createHolder(ViewGroup parent, PairCallback callback, BannerReadyListener listener) {
                return new FacebookBannerHolder(parent, callback, listener, mMarginFactor, mSnippetLinesCount);
            }

            @Override
            @LayoutRes
            int getItemViewResource() {
                return R.layout.facebook_email_list_big_banner;
            }
        },
        GOOGLE_BIG_BANNER {
            @Override
            NativeBannerHolder createHolder(ViewGroup parent, PairCallback callback, BannerReadyListener listener) {
                return new GoogleBannerHolder(parent, callback, listener, mMarginFactor, mSnippetLinesCount);
            }

            @Override
            int getItemViewResource() {
                return R.layout.google_email_list_big_banner;
            }
        }
        ;
        static final int DEFAULT_MARGIN_FACTOR = 0;
        static final int EXPAND_MARGIN_FACTOR = 1;
        static final int EXPAND_SNIPPET_LINES_COUNT = 2;
        static final int SIMPLE_SNIPPET_LINES_COUNT = 1;

        /**
         * Set once for each constant by the constructor, then read by createHolder in each
         * constant body.
         */
        protected int mSnippetLinesCount;
        protected int mMarginFactor;

        /**
         * Provider-specific types get zero snippet lines and a zero margin factor.
         */
        ItemViewType() {
            this(0, 0);
        }

        ItemViewType(int snippetLinesCount, int marginFactor) {
            mSnippetLinesCount = snippetLinesCount;
            mMarginFactor = marginFactor;
        }

        abstract BannerHolder createHolder(ViewGroup parent, PairCallback callback, BannerReadyListener listener);

        @LayoutRes
        abstract int getItemViewResource();

        /**
         * The provider type wins over appearance: the big, carousel, Facebook and Google types
         * each map to their own constant. An RB_SERVER banner gets the parallax constant only when
         * its banner type is PARALLAX. Every other case, including RB_SERVER with another banner
         * type, falls back to values()[appearanceFlags]. A null type throws NullPointerException
         * from the switch.
         */
        public static ItemViewType find(int appearanceFlags, AdsProvider.Type type, AdsProvider.BannerType bannerType) {
            switch (type) {
                // MY_TARGET_BIG shares the RB server big layout and holder.
                case MY_TARGET_BIG:
                case RB_SERVER_BIG:
                    return RB_SERVER_BIG_BANNER;
                case RB_SERVER_CAROUSEL:
                    return RB_SERVER_CAROUSEL_BANNER;
                case FACEBOOK_BIG:
                    return FACEBOOK_BIG_BANNER;
                case GOOGLE_BIG:
                    return GOOGLE_BIG_BANNER;
                case RB_SERVER:
                    if (bannerType == AdsProvider.BannerType.PARALLAX) {
                        return RB_SERVER_PARALLAX_BANNER;
                    }
                    break;
                default:
                    break;
            }
            return ItemViewType.values()[appearanceFlags];
        }
    }

    /**
     * Its start and stop toggle only the progress bar and do not call super, so the text views
     * keep their visibility while loading.
     */
    public static class RbServerBigHolder extends ImageBannerHolder {

        TextView voteNumber;

        RoundedImageView icon;

        RatingBar socialRating;

        TextView appType;

        TextView ageRestriction;

        TextView additionalInfo;

        public RbServerBigHolder(ViewGroup parent, PairCallback<BannerHolder, TrackAction> callback, BannerReadyListener listener, int marginFactor, int snippetLinesCount) {
            super(parent, callback, listener, marginFactor, snippetLinesCount);
        }

        @Override
        protected void initViews() {
            super.initViews();
            icon = (RoundedImageView) itemView.findViewById(R.id.ad_icon);
            additionalInfo = (TextView) itemView.findViewById(R.id.additional_info);
            ageRestriction = (TextView) itemView.findViewById(R.id.age_restriction);
            appType = (TextView) itemView.findViewById(R.id.app_type);
            socialRating = (RatingBar) itemView.findViewById(R.id.ad_social_rating);
            voteNumber = (TextView) itemView.findViewById(R.id.vote_number);
            icon.initAppearance();
        }

        @Override
        public View getBaseView() {
            return baseInternal;
        }

        @Override
        public void start() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void stop() {
            progressBar.setVisibility(View.GONE);

        }

        @Override
        public void clearExtras() {
            super.clearExtras();
            // adImage here is the ImageBannerHolder field, found by R.id.ad_image.
            adImage.setImageDrawable(null);
            icon.setImageDrawable(null);
        }
    }

    /**
     * Declares its own adImage, which hides the ImageBannerHolder field. Both are looked up by
     * R.id.ad_image in the same itemView, so they refer to the same view.
     */
    public static class FacebookBannerHolder extends ImageBannerHolder {

        RoundedImageView icon;
        ImageView adImage;
        TextView socialContext;

        public TextView title;

        public FacebookBannerHolder(ViewGroup parent, PairCallback<BannerHolder, TrackAction> callback, BannerReadyListener listener, int marginFactor, int snippetLinesCount) {
            super(parent, callback, listener, marginFactor, snippetLinesCount);
        }

        @Override
        protected void initViews() {
            super.initViews();
            icon = (RoundedImageView) itemView.findViewById(R.id.ad_icon);
            adImage = (ImageView) itemView.findViewById(R.id.ad_image);
            socialContext = (TextView) itemView.findViewById(R.id.ad_social_context);
            title = (TextView) itemView.findViewById(R.id.ad_title);
            icon.initAppearance();
        }

        @Override
        public View getBaseView() {
            return baseInternal;
        }

        @Override
        public void start() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void stop() {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void clearExtras() {
            super.clearExtras();
            icon.setImageDrawable(null);
            adImage.setImageDrawable(null);
        }
    }

    public static class GoogleBannerHolder extends ImageBannerHolder {

        RoundedImageView icon;
        RatingBar socialRating;
        TextView voteNumber;
        TextView appType;
        TextView additionalInfo;
        TextView ageRestriction;
        MediaView media;

        public GoogleBannerHolder(ViewGroup parent, PairCallback<BannerHolder, TrackAction> callback, BannerReadyListener listener, int marginFactor, int snippetLinesCount) {
            super(parent, callback, listener, marginFactor, snippetLinesCount);
        }

        @Override
        protected void initViews() {
            super.initViews();
            icon = (RoundedImageView) itemView.findViewById(R.id.ad_icon);
            socialRating = (RatingBar) itemView.findViewById(R.id.ad_social_rating);
            voteNumber = (TextView) itemView.findViewById(R.id.vote_number);
            appType = (TextView) itemView.findViewById(R.id.app_type);
            additionalInfo = (TextView) itemView.findViewById(R.id.additional_info);
            ageRestriction = (TextView) itemView.findViewById(R.id.age_restriction);
            media = (MediaView) itemView.findViewById(R.id.ad_media);
            icon.initAppearance();
        }

        @Override
        public View getBaseView() {
            return baseInternal;
        }

        @Override
        public void start() {
            progressBar.setVisibility(View.VISIBLE);
            // bringToFront raises the progress bar above its siblings in the same parent, so it
            // draws over the media view while loading.
            progressBar.bringToFront();
        }

        @Override
        public void stop() {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void clearExtras() {
            super.clearExtras();
            icon.setImageDrawable(null);
            // adImage is the field inherited from ImageBannerHolder.
            adImage.setImageDrawable(null);
        }
    }

    /**
     * A big native banner: title, description, call to action, icon, a large image with a title
     * over it and a rating; the whole row is clickable.
     */
    public static class BigBannerHolder extends ImageBannerHolder {

        public TextView title;
        public TextView description;
        public Button action;
        public ImageView icon;
        public ImageView image;
        public RatingBar ratingBar;
        public ViewGroup container;
        private TextView imageTitle;

        public BigBannerHolder(ViewGroup parent, PairCallback<BannerHolder, TrackAction> callback, BannerReadyListener listener, int marginFactor, int snippetLinesCount) {
            super(parent, callback, listener, marginFactor, snippetLinesCount);
        }

        @Override
        protected void initViews() {
            // After super.initViews, description, action, image and container alias views the
            // parent levels already found, so each pair of names refers to one view.
            super.initViews();
            title = (TextView) itemView.findViewById(R.id.ad_title);
            description = snippet;
            action = installButton;
            icon = (ImageView) itemView.findViewById(R.id.ad_icon);
            image = adImage;
            ratingBar = (RatingBar) itemView.findViewById(R.id.ad_social_rating);
            imageTitle = (TextView) itemView.findViewById(R.id.ad_image_title);
            container = itemRoot;
        }

        public TextView getImageTitle() {
            return imageTitle;
        }

        @Override
        public View getBaseView() {
            return baseInternal;
        }

        @Override
        public void start() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void stop() {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void clearExtras() {
            super.clearExtras();
            icon.setImageDrawable(null);
            image.setImageDrawable(null);
        }
    }

    /**
     * Abstract base that adds an image, a body container and an error text to the ad row.
     * Subclasses supply their own start and stop.
     */
    public static abstract class ImageBannerHolder extends AdBannerHolder {

        ImageView adImage;
        RelativeLayout bodyContainer;
        TextView errorText;

        public ImageBannerHolder(ViewGroup parent, PairCallback<BannerHolder, TrackAction> callback, BannerReadyListener listener, int marginFactor, int snippetLinesCount) {
            super(parent, callback, listener, marginFactor, snippetLinesCount);
        }

        public TextView getErrorText() {
            return errorText;
        }

        @Override
        protected void initViews() {
            super.initViews();
            bodyContainer = (RelativeLayout) itemView.findViewById(R.id.ad_body_container);
            adImage = (ImageView) itemView.findViewById(R.id.ad_image);
            errorText = (TextView) itemView.findViewById(R.id.error_text);
        }

        public ImageView getAdImage() {
            return adImage;
        }

        public RelativeLayout getBodyContainer() {
            return bodyContainer;
        }
    }

    /**
     * Carousel row: the cards are shown by the AdsCarousel given at construction. It is bound to
     * this holder once initViews has found its views, and unbound in onRecycled.
     */
    public static class CardsViewHolder extends NativeBannerHolder {

        RelativeLayout carouselContent;
        RelativeLayout bodyContainer;
        CardsRecyclerView cardsList;

        Button ageRestrictionLabel;
        Button disclaimerButton;
        ImageView closeButton;

        RelativeLayout disclaimerDialog;
        TextView disclaimerDescription;
        ImageView disclaimerCloseButton;

        RatingBar socialRating;

        RoundedImageView icon;

        private final AdsCarousel cardsCarousel;

        public CardsViewHolder(ViewGroup parent, PairCallback<BannerHolder, TrackAction> callback, BannerReadyListener listener, int marginFactor, int snippetLinesCount, AdsCarousel cardsCarousel) {
            super(parent, callback, listener, marginFactor, snippetLinesCount);
            this.cardsCarousel = cardsCarousel;
            // Bound here, after super() has run initViews, so the carousel sees the views already
            // found. Inside initViews, cardsCarousel would still be null.
            this.cardsCarousel.bind(this);
        }

        @Override
        protected void initViews() {
            super.initViews();
            icon = (RoundedImageView) itemView.findViewById(R.id.ad_icon);
            socialRating = (RatingBar) itemView.findViewById(R.id.ad_social_rating);
            carouselContent = (RelativeLayout) itemView.findViewById(R.id.carousel_cards_content);
            cardsList = (CardsRecyclerView) itemView.findViewById(R.id.carousel_cards_lv);
            ageRestrictionLabel = (Button) itemView.findViewById(R.id.age_restriction_label);
            disclaimerButton = (Button) itemView.findViewById(R.id.disclaimer_button);
            closeButton = (ImageView) itemView.findViewById(R.id.close_button);
            disclaimerDialog = (RelativeLayout) itemView.findViewById(R.id.disclaimer_dialog_view);
            disclaimerDescription = (TextView) disclaimerDialog.findViewById(R.id.disclaimer_description);
            disclaimerCloseButton = (ImageView) disclaimerDialog.findViewById(R.id.disclaimer_view_close_btn);
            bodyContainer = (RelativeLayout) itemView.findViewById(R.id.ad_body_container);

            // A clickable view consumes touches, so taps on the label and on the open disclaimer
            // dialog are not passed on to the row behind them.
            ageRestrictionLabel.setClickable(true);
            disclaimerDialog.setClickable(true);

            setupDisclaimerClose();
            icon.initAppearance();
        }

        @Override
        public View getBaseView() {
            return baseInternal;
        }

        @Override
        public void start() {
            // The whole body is hidden while loading, not only the text, and stop shows it again.
            baseInternal.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void stop() {
            progressBar.setVisibility(View.GONE);
            baseInternal.setVisibility(View.VISIBLE);
        }

        @Override
        public void clearExtras() {
            super.clearExtras();
            icon.setImageDrawable(null);
        }

        @Override
        public void onRecycled() {
            // Reached through releaseBanner. It does not call super, whose body is empty.
            cardsCarousel.unbind(this);
        }

        public void setData(List<AdsCard> cards, ViewBinder<AdsCard> openCardCallback, BannerStateListener closeCardListener) {
            // Passes the cards and both callbacks to the carousel unchanged.
            cardsCarousel.setData(cards, openCardCallback, closeCardListener);
        }

        public RelativeLayout getCarouselContent() {
            return carouselContent;
        }

        public CardsRecyclerView getCardsListView() {
            return cardsList;
        }

        public RelativeLayout getBodyContainer() {
            return bodyContainer;
        }

        private void setupDisclaimerClose() {
            disclaimerCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only hides the dialog; nothing else in the row changes.
                    disclaimerDialog.setVisibility(View.GONE);
                }
            });
        }
    }
}
