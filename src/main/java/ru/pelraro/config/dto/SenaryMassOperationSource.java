/*
 * Exposes the secondary group of the mass-operations settings section as a MassOperationSource,
 * from which MassOperationToolBarConfigMapper builds a toolbar configuration.
 */
package ru.pelraro.config.dto;

import android.support.annotation.NonNull;

import java.util.List;

import ru.pelraro.mailapp.AppSettings.AppSettingsSections.MassOperationsSettings;
import ru.pelraro.mailapp.AppSettings.AppSettingsSections.MassOperationsSettings.MassOperationGroups.MassOperationDefaultSettings;

public class SenaryMassOperationSource implements MassOperationToolBarConfigMapper.MassOperationSource {
    private final MassOperationDefaultSettings source;

    /**
     * The group is looked up once here; later calls to the getters just pass its list and default
     * name through.
     */
    public SenaryMassOperationSource(@NonNull MassOperationsSettings settings) {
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
