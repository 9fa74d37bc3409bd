/*
 * Holds a possibly null AppSettings and a name in final fields and returns both unchanged.
 */
package ru.pelraro.config.dto;

import android.support.annotation.Nullable;

import ru.pelraro.mailapp.AppSettings;

public class NamedSettingsImpl implements NamedSettings {

    @Nullable
    private final AppSettings settings;
    private final String name;

    /**
     * Neither argument is checked, so callers of getSettings must handle null.
     */
    public NamedSettingsImpl(@Nullable AppSettings settings, String name) {
        this.settings = settings;
        this.name = name;
    }

    @Nullable
    @Override
    public AppSettings getSettings() {
        return settings;
    }

    @Override
    public String getName() {
        return name;
    }
}
