/*
 * Exposes the primary group of the mass-operations settings section as a MassOperationSource,
 * letting MassOperationToolBarConfigMapper build a toolbar from it.
 */
package ru.pelraro.config.dto;

import android.support.annotation.NonNull;

import java.util.List;

import ru.pelraro.mailapp.AppSettings.AppSettingsSections.MassOperationsSettings;
import ru.pelraro.mailapp.AppSettings.AppSettingsSections.MassOperationsSettings.MassOperationGroups.MassOperationItemSettings;

public class QuinaryMassOperationSource implements MassOperationToolBarConfigMapper.MassOperationSource {
    private final MassOperationItemSettings source;

    /**
     * The group is read once and kept; getOperations and getDefaultOperation return its values
     * unchanged.
     */
    public QuinaryMassOperationSource(@NonNull MassOperationsSettings settings) {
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
