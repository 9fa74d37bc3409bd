/*
 * Feeds MassOperationsToolbarColorsMapper the background, button and inactive-text colour strings
 * from a theme's toolbar colours, delegating each getter to the object captured at construction.
 */
package ru.pelraro.config.dto;

import android.support.annotation.NonNull;

import ru.pelraro.mailapp.AppSettings.AppSettingsSections.ThemeSettings;
import ru.pelraro.mailapp.AppSettings.AppSettingsSections.ThemeSettings.ThemeToolbarColorsSettings;

public class ThemeToolbarColorsSource implements MassOperationsToolbarColorsMapper.ToolbarColorsSource {

    private final ThemeToolbarColorsSettings source;

    /**
     * The toolbar colours are looked up once, so the getters never read the settings again.
     */
    public ThemeToolbarColorsSource(@NonNull ThemeSettings settings) {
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
