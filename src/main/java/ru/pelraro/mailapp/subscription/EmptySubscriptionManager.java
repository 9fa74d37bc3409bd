/*
 * Implements SubscriptionInfo with no subscription support: it lists no items, has no active
 * subscription, reports itself unsupported, and ignores subscribe requests.
 */
package ru.pelraro.mailapp.subscription;

import android.app.Activity;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class EmptySubscriptionManager implements SubscriptionInfo{
    @Override
    public List<SubscriptionItem> getSubscriptions() {
        // Returns a new empty list instead of null, so callers can iterate safely.
        return new ArrayList<SubscriptionItem>();
    }

    @Nullable
    @Override
    public Subscription getActiveSubscription() {
        return null;
    }

    @Override
    public void subscribe(Activity activity, String sku, SubscriptionCallback callback) {

    }

    @Override
    public boolean isSupported() {
        return false;
    }
}
