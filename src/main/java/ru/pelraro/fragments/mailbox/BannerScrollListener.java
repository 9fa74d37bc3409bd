/*
 * Tracks a banner impression once, the first time the banner is at least half visible. Checks are
 * driven both by scroll events and by the adapter's shown callback. Each check lets the subclass
 * fill visibleRect for the current holder, then tests visibility. When the banner qualifies, a
 * showOnScroll tracking request is synced and the state becomes COMPLETED, which onScrolled
 * returns to the scroll registry. Hiding the ad also completes the listener, so no impression is
 * tracked after that.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.graphics.RectF;

import com.nobu_games.android.view.web.MailMessageContainer;
import com.nobu_games.android.view.web.ScrollRegistry;

import ru.pelraro.fragments.adapter.BannerStateListener;
import ru.pelraro.fragments.adapter.BannersAdapter;
import ru.pelraro.fragments.adapter.ProviderBannerAdapter;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

abstract class BannerScrollListener implements ScrollRegistry.OnScrollListener, BannerStateListener {
    private final DataManager dataManager;
    private final Advertising.Location location;
    private final ProviderBannerAdapter adapter;
    private final RectF visibleRect = new RectF();
    private ScrollRegistry.ListenerState listenerState = ScrollRegistry.ListenerState.LISTENING;

    BannerScrollListener(Context context, Advertising.Location location, ProviderBannerAdapter adapter) {
        this.location = location;
        this.adapter = adapter;
        // Registering here routes the adapter's onAdShown and onAdHidden calls to this listener.
        this.adapter.setListener(this);
        dataManager = CommonDataManager.from(context);
    }

    @Override
    public ScrollRegistry.ListenerState onScrolled(MailMessageContainer root, int l, int t) {
        updateBanner();
        return listenerState;
    }

    private void updateBanner() {
        BannersAdapter.BannerHolder holder = adapter.getBanner();
        if (holder != null) {
            // The subclass must write the banner's visible area into visibleRect, because the
            // half-height check reads it.
            onBannerVisible(holder, visibleRect);
            if (isListening() && isBannerVisible()) {
                dataManager.getAdsManager().tracker(location).trackAdsModels(adapter.getBanner().getCurrentProvider()).showOnScroll().requestSync();
                // Switching to COMPLETED after the first impression stops every later scroll or
                // onAdShown call from tracking again.
                listenerState = ScrollRegistry.ListenerState.COMPLETED;
            }
        }
    }

    private boolean isListening() {
        return listenerState == ScrollRegistry.ListenerState.LISTENING;
    }

    private boolean isBannerVisible() {
        // Example: an item view 200px high counts as visible once the visible rect is at least
        // 100px tall, provided the adapter is showing.
        return adapter.isShowing() && visibleRect.height() >= adapter.getBanner().itemView.getHeight() * .5;
    }

    abstract void onBannerVisible(BannersAdapter.BannerHolder holder, RectF visibleRect);

    @Override
    public void onAdShown() {
        updateBanner();
    }

    @Override
    public void onAdHidden() {
        // Completes the listener even when no impression was tracked.
        listenerState = ScrollRegistry.ListenerState.COMPLETED;
    }
}
