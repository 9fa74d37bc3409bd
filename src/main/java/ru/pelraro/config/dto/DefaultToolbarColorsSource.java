/*
 * Feeds MassOperationsToolbarColorsMapper the toolbar colour strings of a mass-operations settings
 * section, capturing its toolbar-colours object at construction and delegating all three getters
 * to it.
 */
package ru.pelraro.config.dto;

import android.support.annotation.NonNull;

import ru.pelraro.mailapp.AppSettings.AppSettingsSections.MassOperationsSettings;
import ru.pelraro.mailapp.AppSettings.AppSettingsSections.MassOperationsSettings.ToolbarColorsSettings;

public class DefaultToolbarColorsSource implements MassOperationsToolbarColorsMapper.ToolbarColorsSource {

    private final ToolbarColorsSettings source;

    /**
     * The colours object is fetched once here, so a later replacement on the settings is not seen.
     */
    public DefaultToolbarColorsSource(@NonNull MassOperationsSettings settings) {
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
