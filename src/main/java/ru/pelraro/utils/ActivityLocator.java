package ru.pelraro.utils;

import android.support.annotation.Nullable;

/**
 * Finds the interfaces a host (usually the activity a fragment is attached to) implements.
 */
public class ActivityLocator {

    private ActivityLocator() {
    }

    /**
     * The host as the given type, or null when it is not one.
     */
    @Nullable
    public static <T> T locate(@Nullable Object host, Class<T> type) {
        return type.isInstance(host) ? type.cast(host) : null;
    }

    /**
     * The host as the given type; throws ClassCastException naming both when it is not one.
     */
    public static <T> T checkedCastTo(@Nullable Object host, Class<T> type) {
        if (!type.isInstance(host)) {
            throw new ClassCastException(host + " must implement " + type.getName());
        }
        return type.cast(host);
    }
}
