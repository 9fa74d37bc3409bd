package ru.pelraro.fragments.adapter.stats;

import ru.pelraro.fragments.adapter.BannerBinderRegistry;

/**
 * The decorators that fill a banner holder with what the ad's statistics need shown (labels,
 * backgrounds, icons), registered per holder class and applied to each holder the banner is bound
 * to.
 */
public class StatsHelper extends BannerBinderRegistry {
}
