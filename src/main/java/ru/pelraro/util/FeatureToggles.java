package ru.pelraro.util;

/**
 * Features switched on or off for the whole build.
 */
public final class FeatureToggles {

    private static final boolean SMS_LOGIN_ENABLED = true;
    private static final boolean CLOUD_SAVE_ENABLED = true;

    private FeatureToggles() {
    }

    public static boolean isSmsLoginEnabled() {
        return SMS_LOGIN_ENABLED;
    }

    public static boolean isCloudSaveEnabled() {
        return CLOUD_SAVE_ENABLED;
    }
}
