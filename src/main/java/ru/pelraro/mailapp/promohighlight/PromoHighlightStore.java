/*
 * Decides which promotional highlights to show for the single feature described by the current
 * configuration, and remembers which features have already been promoted. Each query reloads the
 * promo info from ConfigurationRepository. It then requires a non-empty feature name that is not
 * yet promoted, plus the matching config flag. The promote and mark methods add the name to a set
 * cached in memory and persisted in default shared preferences under promoted_features. Once a
 * feature is marked, every highlight query for it returns false or null.
 */
package ru.pelraro.mailapp.promohighlight;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import ru.pelraro.config.ConfigurationRepository;
import ru.pelraro.mailbox.content.Configuration.PromoHighlightInfo;

public class PromoHighlightStore implements HighlightStore {

    private final Context context;
    private final SharedPreferences preferences;
    /**
     * Loaded lazily by getPromotedFeatures, then shared by reads and writes for this instance; it
     * is not reloaded if the preference changes elsewhere.
     */
    private Set<String> promotedFeatures;

    public PromoHighlightStore(@NonNull Context context) {
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public boolean isSettingsButtonHighlighted() {
        PromoHighlightInfo info = loadPromoHighlightInfo();
        return isFeaturePending(info.getFeatureName()) && info.shouldHighlightSettingsButton();
    }

    @Override
    public boolean isToolbarCounterHighlighted() {
        PromoHighlightInfo info = loadPromoHighlightInfo();
        return isFeaturePending(info.getFeatureName()) && info.shouldHighlightToolbarCounter();
    }

    @Override
    public boolean isScrollToItemHighlighted() {
        PromoHighlightInfo info = loadPromoHighlightInfo();
        return isFeaturePending(info.getFeatureName()) && info.shouldScrollToItem();
    }

    @Nullable
    @Override
    public HighlightItem getSettingsHighlight() {
        PromoHighlightInfo info = loadPromoHighlightInfo();
        // The null check on the settings item guards the dereferences below. The HighlightItem
        // carries the feature name so markHighlightPromoted can retire the feature later.
        if (!TextUtils.isEmpty(info.getFeatureName())
                && info.getSettingsItem() != null
                && isFeaturePending(info.getFeatureName())) {
            return new HighlightItem(
                    info.getSettingsItem().getCategory(),
                    info.getSettingsItem().getOption(),
                    info.getFeatureName());
        }
        return null;
    }

    @Override
    public void promoteFeatureWithoutSettingsItem() {
        PromoHighlightInfo info = loadPromoHighlightInfo();
        // Applies only when both the toolbar counter and settings button flags are on and there is
        // no settings item. promoteToolbarCounterFeature requires the settings button flag off, so
        // for a given config at most one of the two marks the feature.
        if (info.shouldHighlightToolbarCounter()
                && info.shouldHighlightSettingsButton()
                && !TextUtils.isEmpty(info.getFeatureName())
                && info.getSettingsItem() == null) {
            markFeaturePromoted(info.getFeatureName());
        }
    }

    @Override
    public void promoteToolbarCounterFeature() {
        PromoHighlightInfo info = loadPromoHighlightInfo();
        if (info.shouldHighlightToolbarCounter()
                && !TextUtils.isEmpty(info.getFeatureName())
                && !info.shouldHighlightSettingsButton()
                && info.getSettingsItem() == null) {
            markFeaturePromoted(info.getFeatureName());
        }
    }

    @Override
    public void markHighlightPromoted(@Nullable HighlightItem item) {
        if (item != null) {
            markFeaturePromoted(item.getFeatureName());
        }
    }

    private boolean isFeaturePending(String feature) {
        // An empty or null name is never pending, so a config without a feature name highlights
        // nothing.
        return !TextUtils.isEmpty(feature)
                && !getPromotedFeatures().contains(feature);
    }

    private Set<String> getPromotedFeatures() {
        if (promotedFeatures == null) {
            // Copied into a new HashSet because the set returned by getStringSet must not be
            // modified; with no stored value it starts empty.
            promotedFeatures = new HashSet<>(preferences.getStringSet("promoted_features", Collections.<String>emptySet()));
        }
        return promotedFeatures;
    }

    private void markFeaturePromoted(String feature) {
        Set<String> set = getPromotedFeatures();
        set.add(feature);
        // apply writes asynchronously, but the in-memory set already holds the feature, so later
        // calls on this instance see it at once.
        preferences.edit().putStringSet("promoted_features", set).apply();
    }

    private PromoHighlightInfo loadPromoHighlightInfo() {
        return ConfigurationRepository.from(context).getConfiguration().getPromoHighlightInfo();
    }
}
