/*
 * Exposes the primary operation group of a theme's mass-operations section as a
 * MassOperationSource for MassOperationToolBarConfigMapper.
 */
package ru.pelraro.config.dto;

import android.support.annotation.NonNull;

import java.util.List;

import ru.pelraro.mailapp.AppSettings.AppSettingsSections.ThemeSettings;
import ru.pelraro.mailapp.AppSettings.AppSettingsSections.ThemeSettings.ThemeMassOperations.ThemePrimaryOperationItem;

public class TertiaryMassOperationSource implements MassOperationToolBarConfigMapper.MassOperationSource {
    private final ThemePrimaryOperationItem source;

    /**
     * The primary group is taken once here; the getters return its operation list and default name
     * untouched.
     */
    public TertiaryMassOperationSource(@NonNull ThemeSettings settings) {
        source = settings.getMassOperations().getPrimary();
    }

    @Override
    public List<String> getOperations() {
        return source.getOperations();
    }

    @Override
    public String getDefaultOperation() {
        return source.getDefaultOperation();
    }
}
