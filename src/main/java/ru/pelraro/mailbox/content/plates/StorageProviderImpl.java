/*
 * Hands out storages keyed by a scope string made from a user and a group. getInMemoryStorage
 * wraps a per-scope map held in a static map, so every instance and every call with the same user
 * and group sees the same values until the process ends. getPersistentStorage prefixes each key
 * with the same scope inside one shared preferences file, so each scope gets its own keys. The
 * string and helper storages delegate to the application context.
 */
package ru.pelraro.mailbox.content.plates;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.pelraro.config.ConfigurationStorages;
import ru.pelraro.config.HelperProvider;
import ru.pelraro.config.HelperProviderImpl;
import ru.pelraro.config.StringResourceProvider;

/**
 * Storages handed to the configuration mappers: app strings, helpers, and plate rule storages.
 * The persistent storage of a user and group lives in shared preferences; the in-memory one lives
 * as long as the process, shared by every instance.
 */
public class StorageProviderImpl implements ConfigurationStorages {

    private static final String PREFS_NAME = "plate_rules_storage";

    /**
     * Both the outer and the inner maps are concurrent, which allows the putIfAbsent below and
     * lookups without locks.
     */
    private static final Map<String, Map<String, String>> sInMemory = new ConcurrentHashMap<>();

    private final Context mContext;

    private StorageProviderImpl(Context context) {
        // Keeps the application context rather than the one passed in, so holding the provider
        // does not keep an activity or service alive.
        mContext = context.getApplicationContext();
    }

    public static StorageProviderImpl from(Context context) {
        // Each call makes a new provider, but in-memory values are still shared through the static
        // map.
        return new StorageProviderImpl(context);
    }

    @NonNull
    @Override
    public StringResourceProvider getStringsStorage() {
        return new StringResourceProvider() {
            @Nullable
            @Override
            public String getString(int resId) {
                return mContext.getString(resId);
            }
        };
    }

    @NonNull
    @Override
    public HelperProvider getHelpersStorage() {
        // A new helper provider is created on each call.
        return new HelperProviderImpl(mContext);
    }

    @NonNull
    @Override
    public PeriodStorage getInMemoryStorage(String user, String group) {
        String scope = scope(user, group);
        Map<String, String> values = sInMemory.get(scope);
        // If two threads miss at once, putIfAbsent keeps only the first map and both read that one
        // back, so no values are lost to a second empty map.
        if (values == null) {
            sInMemory.putIfAbsent(scope, new ConcurrentHashMap<String, String>());
            values = sInMemory.get(scope);
        }
        // Each call gets a separate wrapper, but every wrapper for one scope shares the same map.
        return new InMemoryStorage(values);
    }

    @NonNull
    @Override
    public PeriodStorage getPersistentStorage(String user, String group) {
        // Every scope shares one preferences file. Scoping is done by the key prefix, not by
        // separate files.
        return new PreferencesStorage(mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE),
                scope(user, group));
    }

    private static String scope(String user, String group) {
        // For example, user "a" and group "plates" give the scope "a/plates/", so the key
        // "period_count" is stored as "a/plates/period_count". A null user or group becomes the
        // text "null".
        return user + "/" + group + "/";
    }

    private static class InMemoryStorage implements PeriodStorage {

        private final Map<String, String> mValues;

        InMemoryStorage(Map<String, String> values) {
            mValues = values;
        }

        @Nullable
        @Override
        public String getString(String key) {
            return mValues.get(key);
        }

        @Override
        public void putString(String key, @Nullable String value) {
            // ConcurrentHashMap takes no null values: null removes the key.
            if (value == null) {
                mValues.remove(key);
            } else {
                mValues.put(key, value);
            }
        }
    }

    private static class PreferencesStorage implements PeriodStorage {

        private final SharedPreferences mPreferences;
        private final String mPrefix;

        PreferencesStorage(SharedPreferences preferences, String prefix) {
            mPreferences = preferences;
            mPrefix = prefix;
        }

        @Nullable
        @Override
        public String getString(String key) {
            // A missing key reads as null, as it does in the in-memory storage.
            return mPreferences.getString(mPrefix + key, null);
        }

        @Override
        public void putString(String key, @Nullable String value) {
            // apply writes in the background, so the value is visible at once through this
            // SharedPreferences but may reach disk later. A null value removes the key, matching
            // the in-memory storage.
            mPreferences.edit().putString(mPrefix + key, value).apply();
        }
    }
}
