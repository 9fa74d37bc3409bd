package ru.pelraro.fragments.adapter;

import android.support.annotation.NonNull;

/**
 * The name a plate is reported under in analytics; toString gives it.
 */
public abstract class PlateAnalyticsLabel {

    @NonNull
    private final String mName;

    protected PlateAnalyticsLabel(@NonNull String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }

    public static class Label extends PlateAnalyticsLabel {
        public Label(@NonNull String name) {
            super(name);
        }
    }

    /**
     * Used by plates whose node has no label of its own: the plate type id.
     */
    public static class DefaultLabel extends PlateAnalyticsLabel {
        public DefaultLabel(@NonNull String typeId) {
            super(typeId);
        }
    }

    public static class RateAppLabel extends PlateAnalyticsLabel {
        public RateAppLabel() {
            super("rate_app");
        }
    }

    public static class LikeLabel extends PlateAnalyticsLabel {
        public LikeLabel() {
            super("rate_app_like");
        }
    }

    public static class DislikeLabel extends PlateAnalyticsLabel {
        public DislikeLabel() {
            super("rate_app_dislike");
        }
    }
}
