package ru.pelraro.mailapp.subscription;

/**
 * A bought subscription, known by its store sku.
 */
public class Subscription {

    private final String mSku;

    public Subscription(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }
}
