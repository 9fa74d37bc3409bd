/*
 * Supplies the string for an Android string resource id, or null.
 */
package ru.pelraro.config;

import android.support.annotation.Nullable;
import android.support.annotation.StringRes;

public interface StringResourceProvider {

    @Nullable
    String getString(@StringRes int resId);
}
