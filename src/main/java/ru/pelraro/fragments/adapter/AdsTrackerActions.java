/*
 * Adapts an ads tracker to the action callback: a click opens the tracker, and a deep-link action
 * opens its deep link. Each method returns whatever the tracker's own call returns.
 */
package ru.pelraro.fragments.adapter;

import android.support.annotation.NonNull;

import ru.pelraro.mailbox.content.AdsTracker;

public class AdsTrackerActions implements ActionType.ActionCallback<AdsTracker<?>> {

    private final AdsTracker<?> tracker;

    public AdsTrackerActions(@NonNull AdsTracker<?> tracker) {
        this.tracker = tracker;
    }

    @Override
    public AdsTracker<?> onClickAction() {
        return openAdsTracker();
    }

    @Override
    public AdsTracker<?> onDeepLinkAction() {
        return openDeepLinkAdsTracker();
    }

    public AdsTracker<?> openAdsTracker(){
        return tracker.open();
    }

    public AdsTracker<?> openDeepLinkAdsTracker(){
        return tracker.openDeepLink();
    }
}
