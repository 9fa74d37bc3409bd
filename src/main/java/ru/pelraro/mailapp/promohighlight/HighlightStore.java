package ru.pelraro.mailapp.promohighlight;

import android.support.annotation.Nullable;

/**
 * Which promo highlights the screens show now: the settings button, the toolbar counter and a row
 * of the settings list; a highlight goes away once its feature is promoted.
 */
public interface HighlightStore {

    boolean isSettingsButtonHighlighted();

    boolean isToolbarCounterHighlighted();

    boolean isScrollToItemHighlighted();

    @Nullable
    HighlightItem getSettingsHighlight();

    void promoteFeatureWithoutSettingsItem();

    void promoteToolbarCounterFeature();

    void markHighlightPromoted(@Nullable HighlightItem item);

    /**
     * The highlighted settings row: its category, its preference key and the feature it promotes.
     */
    class HighlightItem {

        private final String mCategory;
        private final String mKey;
        private final String mFeatureName;

        public HighlightItem(String category, String key, String featureName) {
            mCategory = category;
            mKey = key;
            mFeatureName = featureName;
        }

        public String getCategory() {
            return mCategory;
        }

        public String getKey() {
            return mKey;
        }

        public String getFeatureName() {
            return mFeatureName;
        }
    }
}
