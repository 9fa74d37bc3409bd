/*
 * Enumerates four ad click kinds: banner or card, each either plain or through a deep link. Each
 * constant picks which ActionCallback method runs and which AdsManager tracker records it, so
 * callers call doAction and getTracker instead of switching on the constant.
 */
package ru.pelraro.fragments.adapter;

import android.support.annotation.NonNull;

import ru.pelraro.mailbox.content.AdsManager;
import ru.pelraro.mailbox.content.AdsTracker;
import ru.pelraro.mailbox.content.Advertising;

public enum  ActionType{
    ON_BANNER_CLICK {
        @Override
        public <T> T doAction(@NonNull ActionCallback<T> callback) {
            return callback.onClickAction();
        }

        @Override
        public AdsTracker<? extends AdsTracker<?>> getTracker(AdsManager adsManager, Advertising.Location location) {
            return adsManager.tracker(location);
        }
    },
    ON_BANNER_DEEP_LINK_CLICK {
        @Override
        public <T> T doAction(@NonNull ActionCallback<T> callback) {
            return callback.onDeepLinkAction();
        }

        @Override
        public AdsTracker<? extends AdsTracker<?>> getTracker(AdsManager adsManager, Advertising.Location location) {
            return adsManager.tracker(location);
        }
    },
    /**
     * Card kinds differ from banner kinds only in taking cardTracker instead of tracker.
     */
    ON_CARD_CLICK {
        @Override
        public <T> T doAction(@NonNull ActionCallback<T> callback) {
            return callback.onClickAction();
        }

        @Override
        public AdsTracker<? extends AdsTracker<?>> getTracker(AdsManager adsManager, Advertising.Location location) {
            return adsManager.cardTracker(location);
        }
    },
    ON_CARD_DEEP_LINK_CLICK {
        @Override
        public <T> T doAction(@NonNull ActionCallback<T> callback) {
            return callback.onDeepLinkAction();
        }

        @Override
        public AdsTracker<? extends AdsTracker<?>> getTracker(AdsManager adsManager, Advertising.Location location) {
            return adsManager.cardTracker(location);
        }
    };

    /**
     * Returns whatever the chosen callback method returns; T lets one callback serve any result
     * type.
     */
    public abstract <T> T doAction(@NonNull ActionCallback<T> callback);
    public abstract AdsTracker<? extends AdsTracker<?>> getTracker(AdsManager adsManager, Advertising.Location location);

    /**
     * onClickAction serves both plain-click kinds and onDeepLinkAction serves both deep-link
     * kinds.
     */
    public interface ActionCallback<T>{
        T onClickAction();
        T onDeepLinkAction();
    }
}
