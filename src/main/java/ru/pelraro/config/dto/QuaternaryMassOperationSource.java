/*
 * Exposes the secondary operation group of a theme's mass-operations section as a
 * MassOperationSource for MassOperationToolBarConfigMapper.
 */
package ru.pelraro.config.dto;

import android.support.annotation.NonNull;

import java.util.List;

import ru.pelraro.mailapp.AppSettings.AppSettingsSections.ThemeSettings;
import ru.pelraro.mailapp.AppSettings.AppSettingsSections.ThemeSettings.ThemeMassOperations.ThemeDefaultOperation;

public class QuaternaryMassOperationSource implements MassOperationToolBarConfigMapper.MassOperationSource {
    private final ThemeDefaultOperation source;

    /**
     * Only the secondary group is kept, taken once here; the getters pass its operation list and
     * default name through untouched.
     */
    public QuaternaryMassOperationSource(@NonNull ThemeSettings settings) {
        source = settings.getMassOperations().getSecondary();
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
