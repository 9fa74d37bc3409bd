package ru.pelraro.mailbox.content.plates;

import android.support.annotation.Nullable;

/**
 * Key-value store of one plate rule, scoped by user and group.
 */
public interface PeriodStorage {

    @Nullable
    String getString(String key);

    void putString(String key, @Nullable String value);
}
