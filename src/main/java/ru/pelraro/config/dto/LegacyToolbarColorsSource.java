/*
 * Supplies MassOperationsToolbarColorsMapper with the toolbar colour strings of the legacy
 * settings section, delegating the background, button and inactive-text getters to the colours
 * object taken at construction.
 */
package ru.pelraro.config.dto;

import android.support.annotation.NonNull;

import ru.pelraro.mailapp.AppSettings.AppSettingsSections.LegacyAppSettings;
import ru.pelraro.mailapp.AppSettings.AppSettingsSections.LegacyAppSettings.LegacyToolbarColorsSettings;

public class LegacyToolbarColorsSource implements MassOperationsToolbarColorsMapper.ToolbarColorsSource {

    private final LegacyToolbarColorsSettings source;

    /**
     * The colours object is read once here and kept, so the getters never consult the settings
     * again.
     */
    public LegacyToolbarColorsSource(@NonNull LegacyAppSettings settings) {
        source = settings.getToolbarColors();
    }

    @Override
    public String getBackgroundColor() {
        return source.getBackgroundColor();
    }

    @Override
    public String getButtonColor() {
        return source.getButtonColor();
    }

    @Override
    public String getInactiveTextColor() {
        return source.getInactiveTextColor();
    }
}
