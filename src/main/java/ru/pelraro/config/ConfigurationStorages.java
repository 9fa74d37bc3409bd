/*
 * Declares non-null accessors for the string and helper providers and for in-memory or persistent
 * period storages keyed by user and group.
 */
package ru.pelraro.config;

import android.support.annotation.NonNull;

import ru.pelraro.mailbox.content.plates.PeriodStorage;

public interface ConfigurationStorages {

    @NonNull
    StringResourceProvider getStringsStorage();

    @NonNull
    HelperProvider getHelpersStorage();

    @NonNull
    PeriodStorage getInMemoryStorage(String user, String group);

    @NonNull
    PeriodStorage getPersistentStorage(String user, String group);
}
