package ru.pelraro.mailapp.subscription;

/**
 * The outcome of a purchase flow started by SubscriptionInfo.subscribe.
 */
public interface SubscriptionCallback {

    void onSubscribed(Subscription subscription);

    void onFailed();
}
