/*
 * Exposes the secondary operation group of the legacy settings' mass-operations section as a
 * MassOperationSource for MassOperationToolBarConfigMapper.
 */
package ru.pelraro.config.dto;

import android.support.annotation.NonNull;

import java.util.List;

import ru.pelraro.mailapp.AppSettings.AppSettingsSections.LegacyAppSettings;
import ru.pelraro.mailapp.AppSettings.AppSettingsSections.LegacyAppSettings.LegacyMassOperations.LegacyDefaultOperation;

public class SecondaryMassOperationSource implements MassOperationToolBarConfigMapper.MassOperationSource {
    private final LegacyDefaultOperation source;

    /**
     * Only the secondary group is captured, once, at construction; the getters return its
     * operation list and default name unchanged.
     */
    public SecondaryMassOperationSource(@NonNull LegacyAppSettings settings) {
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
