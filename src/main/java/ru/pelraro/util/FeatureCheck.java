package ru.pelraro.util;

/**
 * Whether this build shows interstitial ads at all; the user setting is checked separately.
 */
public final class FeatureCheck {

    private static final boolean INTERSTITIALS_ENABLED = true;

    private FeatureCheck() {
    }

    public static boolean isEnabled() {
        return INTERSTITIALS_ENABLED;
    }
}
