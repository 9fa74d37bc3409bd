/*
 * Defines loading, tracking and display frequency of advertising content. Screen holds the
 * counting rule: visited increments a counter kept in SharedPreferences under the screen's storage
 * key, and shouldShow allows an ad when that count is a multiple of the banner frequency. Each
 * screen keeps its own counter because each has its own key.
 */
package ru.pelraro.mailbox.content;

import android.content.SharedPreferences;

import java.util.List;

import ru.pelraro.mailbox.cmd.database.AdvertisingContentInfo;

public interface AdsManager extends EntityManager<AdvertisingContent<?>, AdvertisingContentInfo> {

    interface AdsLoadListener {
        void onSuccess(AdvertisingContent<?> ads);
        void onError();
    }

    interface AdsLoader<R, T extends AdsLoader<R, ?>> extends EntityLoader<R, T> {
        T withSingleCommandCompleteListener(AdsLoadListener listener);
    }

    AdsLoader<Void, ?> refresh(AdvertisingContentInfo info);

    AdsTracker<? extends AdsTracker<?>> tracker(Advertising.Location location);

    AdsTracker<? extends AdsTracker<?>> tracker(List<AdsStatistic> statistics);

    AdsLinkTracker tracker(String time);

    AdsTracker<? extends AdsTracker<?>> cardTracker(Advertising.Location location);

    /**
     * @param currentScreen - current ads screen.
     * @param bannersContent - informations about currentScreen
     * @return If true - show Ads who work by counter.
     * If counter not initialize method return true;
     */
    boolean shouldShowAds(Screen currentScreen, BannersContent bannersContent);

    void visitScreen(Screen readEmail);

    enum Screen {
        READ_EMAIL("read_email_counter") {
            @Override
            public void visited(SharedPreferences preferences) {
                // A missing key reads as 0. If the increment overflows past Long.MAX_VALUE, the
                // count restarts at 1 so it stays positive. apply writes in the background, so a
                // read right after may not yet see the write.
                long visitCount = preferences.getLong(getStorageKey(), 0L);
                visitCount++;
                if (visitCount < 0L) {
                    visitCount = 1L;
                }
                preferences.edit()
                        .putLong(getStorageKey(), visitCount)
                        .apply();
            }

            @Override
            public boolean shouldShow(SharedPreferences preferences, BannersContent bannersContent) {
                long visitCount = preferences.getLong(getStorageKey(), 0L);
                int adsFrequency = bannersContent.getFrequency();
                // A frequency of 0 shows ads every time and keeps the modulo from dividing by
                // zero. Example with frequency 3: counts 3 and 6 show ads and 4 does not. A screen
                // never visited (count 0) also shows ads, since 0 % 3 is 0.
                return adsFrequency == 0 || (visitCount % adsFrequency == 0);
            }
        };

        public abstract void visited(SharedPreferences preferences);

        public abstract boolean shouldShow(SharedPreferences preferences, BannersContent banner);

        private String mStorageKey;

        Screen(String storageKey) {
            mStorageKey = storageKey;
        }

        public String getStorageKey() {
            return mStorageKey;
        }
    }
}
