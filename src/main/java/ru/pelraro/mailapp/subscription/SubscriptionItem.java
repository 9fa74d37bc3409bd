package ru.pelraro.mailapp.subscription;

/**
 * A subscription the store offers: its sku and the price text the store shows for it.
 */
public class SubscriptionItem {

    private final String mSku;
    private final String mPrice;

    public SubscriptionItem(String sku, String price) {
        mSku = sku;
        mPrice = price;
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }
}
