/*
 * Exposes the primary operation group of the legacy settings' mass-operations section as a
 * MassOperationSource, so MassOperationToolBarConfigMapper can build a toolbar from it.
 */
package ru.pelraro.config.dto;

import android.support.annotation.NonNull;

import java.util.List;

import ru.pelraro.mailapp.AppSettings.AppSettingsSections.LegacyAppSettings;
import ru.pelraro.mailapp.AppSettings.AppSettingsSections.LegacyAppSettings.LegacyMassOperations.LegacyPrimaryOperationItem;

public class PrimaryMassOperationSource implements MassOperationToolBarConfigMapper.MassOperationSource {
    private final LegacyPrimaryOperationItem source;

    /**
     * The group is fetched once at construction; the getters then return its list and default name
     * as they are.
     */
    public PrimaryMassOperationSource(@NonNull LegacyAppSettings settings) {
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
