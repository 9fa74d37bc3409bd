package ru.pelraro.mailapp.subscription;

import android.app.Activity;
import android.support.annotation.Nullable;

import java.util.List;

/**
 * The subscriptions the user can buy and the one now active, where the store supports them.
 */
public interface SubscriptionInfo {

    List<SubscriptionItem> getSubscriptions();

    @Nullable
    Subscription getActiveSubscription();

    void subscribe(Activity activity, String sku, SubscriptionCallback callback);

    boolean isSupported();

    /**
     * True only while a bought subscription is active.
     */
    default boolean hasPurchased() {
        return getActiveSubscription() != null;
    }
}
