package ru.pelraro.config.dto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.pelraro.config.ConfigurationStorages;
import ru.pelraro.mailapp.AppSettings.AppSettingsSections.PromoSettings;
import ru.pelraro.mailapp.AppSettings.AppSettingsSections.PromoSettings.PlateSettings;
import ru.pelraro.mailbox.content.BasePlate;
import ru.pelraro.mailbox.content.CustomPlate;
import ru.pelraro.mailbox.content.PlateType;
import ru.pelraro.mailbox.content.PredefinedLegacyPlate;
import ru.pelraro.presentation.Plate;

public class PlatesMapper {

    private final ConfigurationStorages storages;

    public PlatesMapper(ConfigurationStorages storages) {
        this.storages = storages;
    }

    /**
     * Plates of an unknown type are dropped; a plate without its own id takes its type's
     * preference key, the key its rule storages are kept under.
     */
    public Collection<Plate> mapPlates(PromoSettings input) {
        List<Plate> result = new ArrayList<>();
        for (PlateSettings settings : input.getPlates()) {
            PlateType type = PlateType.create(settings.getType());
            if (type == PlateType.UNKNOWN) {
                continue;
            }
            BasePlate plate = type == PlateType.CUSTOM ? new CustomPlate() : new PredefinedLegacyPlate();
            plate.setTypeId(type);
            plate.setId(settings.getId().isEmpty() ? type.getPrefKey() : settings.getId());
            result.add(plate);
        }
        return result;
    }
}
