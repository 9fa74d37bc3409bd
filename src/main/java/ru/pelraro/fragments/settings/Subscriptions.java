package ru.pelraro.fragments.settings;

import android.support.annotation.StringRes;

import com.my.mail.R;

/**
 * Subscriptions offered on the settings screen: each has a title, a price text and a billing period.
 */
public final class Subscriptions {

    private Subscriptions() {
    }

    /**
     * How often a subscription is billed; the string names the unit shown after the price.
     */
    public enum Period {
        MONTH(R.string.subscription_period_month),
        YEAR(R.string.subscription_period_year);

        @StringRes
        private final int mResId;

        Period(@StringRes int resId) {
            mResId = resId;
        }

        @StringRes
        public int getResId() {
            return mResId;
        }
    }

    public static class Subscription {

        private final String mTitle;
        private final String mPrice;
        private final Period mPeriod;

        public Subscription(String title, String price, Period period) {
            mTitle = title;
            mPrice = price;
            mPeriod = period;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getPrice() {
            return mPrice;
        }

        public Period getPeriod() {
            return mPeriod;
        }
    }
}
