package ru.pelraro.mailbox.content.cache;

import android.content.res.Configuration;
import android.support.annotation.Nullable;

import ru.pelraro.mailbox.content.DrawableResEntry;
import ru.pelraro.mailbox.content.StringResEntry;

/**
 * In-memory store of server-sent resource overrides: string values and drawable urls by resource
 * name, picked for a configuration.
 */
public interface ResourceMemcache {

    @Nullable
    String getString(String resourceName, Configuration configuration);

    @Nullable
    String getDrawable(String resourceName, Configuration configuration);

    String putString(StringResEntry entry);

    String putDrawable(DrawableResEntry entry);

    void invalidateDrawables();

    void invalidateStrings();
}
