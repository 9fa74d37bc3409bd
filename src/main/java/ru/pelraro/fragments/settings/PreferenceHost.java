package ru.pelraro.fragments.settings;

import android.preference.PreferenceManager;

/**
 * Activity that shows preferences with their own dialogs: it keeps the preferences whose dialogs
 * are open and calls onActivityDestroy on them when it is destroyed.
 */
public interface PreferenceHost {

    void registerPreference(PreferenceManager.OnActivityDestroyListener preference);

    void unregisterPreference(PreferenceManager.OnActivityDestroyListener preference);
}
