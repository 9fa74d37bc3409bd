package ru.pelraro.util;

import android.content.Context;

/**
 * Decides whether stored data must be refreshed, apart from its own age.
 */
public interface ExpirationPolicy {
    boolean isExpired(Context context);
}
